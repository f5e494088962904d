#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

Usage: python3 build/android_resources.py BUILD_DIR

- expands every AAR's classes.jar and libs/*.jar from BUILD_DIR/aars/compile into BUILD_DIR/classes
  and from BUILD_DIR/aars/test into BUILD_DIR/test-classes
- merges the app manifest with the AARs' manifests (components, permissions) into BUILD_DIR/android/AndroidManifest.xml
- runs Debian's aapt over src/main/res plus every AAR's res/: R.java for the app and each library
  (one id space) and BUILD_DIR/android/resources.ap_ (with src/main/assets); compiles the R classes with javac
- writes BUILD_DIR/test-classes/com/android/tools/test_config.properties for Robolectric
Skips all of it when nothing it reads changed since the last run.
"""
import io, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

APP_PACKAGE = 'ng.foamdeal.hymncompanion'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID = 'http://schemas.android.com/apk/res/android'
TOOLS = 'http://schemas.android.com/tools'
NAME = '{%s}name' % ANDROID

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
out = os.path.abspath(sys.argv[1])
work = os.path.join(out, 'android')
classes, test_classes = os.path.join(out, 'classes'), os.path.join(out, 'test-classes')
manifest, res, assets = (os.path.join(base, 'src/main', p) for p in ('AndroidManifest.xml', 'res', 'assets'))
aars = [(kind, os.path.join(out, 'aars', kind, f))
        for kind in ('compile', 'test') if os.path.isdir(os.path.join(out, 'aars', kind))
        for f in sorted(os.listdir(os.path.join(out, 'aars', kind))) if f.endswith('.aar')]


def mtimes():
    paths = [os.path.join(base, 'pom.xml'), os.path.abspath(__file__), manifest, res, assets] + [a for _, a in aars]
    for p in filter(os.path.exists, paths):
        yield os.path.getmtime(p)
        for d, _, files in os.walk(p) if os.path.isdir(p) else ():
            yield os.path.getmtime(d)
            for f in files:
                yield os.path.getmtime(os.path.join(d, f))


stamp = os.path.join(work, 'stamp')
if os.path.exists(stamp) and max(mtimes()) < os.path.getmtime(stamp):
    print('android resources up to date')
    sys.exit(0)
shutil.rmtree(work, ignore_errors=True)
os.makedirs(work)
for d in (classes, test_classes):
    os.makedirs(d, exist_ok=True)


def fix_res(name, data):
    """Debian's aapt reads neither <id name=.../> nor android:lStar (API 31)."""
    if not name.endswith('.xml'):
        return data
    text = data.decode('utf-8')
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    return text.encode('utf-8')


# 1. expand the AARs
libs = []  # (kind, package, res dir or None, manifest text)
for kind, aar in aars:
    dest = classes if kind == 'compile' else test_classes
    resdir = os.path.join(work, 'res', os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        text = z.read('AndroidManifest.xml').decode('utf-8')
        has_res = False
        for e in z.namelist():
            if e == 'classes.jar' or (e.startswith('libs/') and e.endswith('.jar')):
                with zipfile.ZipFile(io.BytesIO(z.read(e))) as jar:
                    jar.extractall(dest, [n for n in jar.namelist() if n != 'META-INF/MANIFEST.MF'])
            elif e.startswith('res/') and not e.endswith('/'):
                target = os.path.join(resdir, e[4:])
                os.makedirs(os.path.dirname(target), exist_ok=True)
                with open(target, 'wb') as f:
                    f.write(fix_res(e, z.read(e)))
                has_res = True
    package = re.search(r'package="([^"]+)"', text).group(1)
    libs.append((kind, package, resdir if has_res else None, text))

# 2. merge the manifests (what Robolectric and aapt read)
ET.register_namespace('android', ANDROID)
ET.register_namespace('tools', TOOLS)
root = ET.parse(manifest).getroot()
app = root.find('application')
key = lambda e: (e.tag, e.get(NAME))
for _, _, _, text in libs:
    lib = ET.fromstring(text.replace('${applicationId}', APP_PACKAGE))
    for e in lib:
        if e.tag in ('permission', 'uses-permission') and key(e) not in map(key, root):
            root.insert(list(root).index(app), e)
    for e in lib.find('application') if lib.find('application') is not None else ():
        same = [x for x in app if key(x) == key(e)]
        if same:  # e.g. androidx.startup.InitializationProvider: join the meta-data
            same[0].extend(m for m in e if key(m) not in map(key, same[0]))
        else:
            app.append(e)
for e in root.iter():
    for a in [a for a in e.attrib if a.startswith('{%s}' % TOOLS)]:
        del e.attrib[a]
merged = os.path.join(work, 'AndroidManifest.xml')
ET.ElementTree(root).write(merged, encoding='utf-8', xml_declaration=True)

# 3. aapt: R for the app and every library in one id space, and the resource APK
gen, apk = os.path.join(work, 'gen'), os.path.join(work, 'resources.ap_')
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', merged, '-I', FRAMEWORK, '-J', gen, '-F', apk,
       '--extra-packages', ':'.join(sorted({p for _, p, _, _ in libs}))]
for d in [res] + [r for _, _, r, _ in libs if r]:
    if os.path.isdir(d):
        cmd += ['-S', d]
if os.path.isdir(assets):  # Robolectric reads assets from the resource APK
    cmd += ['-A', assets]
subprocess.run(cmd, check=True)

# 4. compile R: app and main libraries into classes, test-only libraries into test-classes
main_pkgs = {APP_PACKAGE} | {p for k, p, _, _ in libs if k == 'compile'}
r_files = {True: [], False: []}
for d, _, files in os.walk(gen):
    for f in files:
        pkg = os.path.relpath(d, gen).replace(os.sep, '.')
        r_files[pkg in main_pkgs].append(os.path.join(d, f))
for is_main, files in r_files.items():
    if files:
        subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '--release', '17',
                        '-d', classes if is_main else test_classes] + files, check=True)

# 5. Robolectric's view of the app (binary resources)
config = os.path.join(test_classes, 'com/android/tools/test_config.properties')
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n'
            'android_custom_package=%s\n' % (merged, assets, apk, APP_PACKAGE))
open(stamp, 'w').close()
print('android resources: %d AARs, R in %s' % (len(libs), gen))

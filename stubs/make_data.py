#!/usr/bin/env python3
"""Regenerates the app's shipped data and the stand-in server's files (deterministic).

Writes src/main/assets/{library.db, category-manifest.json, score-manifest.json, scores/*.png}
and stubs/data/hymn/{latest.json, audio/catalogue.json, audio/*.m4a, content/scores/*.png}.
Lyrics are public-domain texts; score pages and audio are generated placeholders.
Mix files keep the .m4a name the app's AudioMix.url builds, but hold small WAV data
(Robolectric has no AAC decoder; ExoPlayer sniffs the real format).
"""
import hashlib, json, math, os, sqlite3, struct, zlib
from pathlib import Path

ROOT = Path(__file__).resolve().parent.parent
ASSETS = ROOT / "src/main/assets"
SERVED = ROOT / "stubs/data/hymn"
LIBRARY_ID = "favorite-songs-of-the-church"

# (id, number, title, categories, pages); a page is (section, lines, extras) where extras may hold
# score ("bundled"/"served"), flags, status, voice (additional voice lines).
HYMNS = [
    ("h001", "1", "Holy, Holy, Holy", ["service.opening", "theme.praise", "theme.worship", "theme.scripture", "occasion.church-anniversary"], [
        ("Verse 1", ["Holy, holy, holy! Lord God Almighty!", "Early in the morning our song shall rise to Thee;", "Holy, holy, holy, merciful and mighty!", "God in three Persons, blessed Trinity!"], {"score": "bundled"}),
        ("Verse 2", ["Holy, holy, holy! All the saints adore Thee,", "Casting down their golden crowns around the glassy sea;", "Cherubim and seraphim falling down before Thee,", "Which wert, and art, and evermore shalt be."], {"score": "bundled"}),
        ("Verse 3", ["Holy, holy, holy! Lord God Almighty!", "All Thy works shall praise Thy name, in earth, and sky, and sea;", "Holy, holy, holy, merciful and mighty!", "God in three Persons, blessed Trinity!"], {"score": "bundled"}),
    ]),
    ("h002", "12", "All Hail the Power of Jesus' Name", ["service.opening", "theme.praise", "theme.worship", "theme.resurrection", "theme.mission", "occasion.church-anniversary"], [
        ("Verse 1", ["All hail the power of Jesus' name!", "Let angels prostrate fall;", "Bring forth the royal diadem,", "And crown Him Lord of all."], {}),
        ("Verse 2", ["Ye chosen seed of Israel's race,", "Ye ransomed from the fall,", "Hail Him who saves you by His grace,", "And crown Him Lord of all."], {}),
        ("Verse 3", ["Let every kindred, every tribe,", "On this terrestrial ball,", "To Him all majesty ascribe,", "And crown Him Lord of all."], {}),
    ]),
    ("h003", "42", "Amazing Grace", ["theme.grace", "service.gospel-call", "theme.forgiveness", "theme.thanksgiving", "theme.faith", "theme.scripture", "occasion.birthday", "occasion.new-year"], [
        ("Verse 1", ["Amazing grace! how sweet the sound", "That saved a wretch like me!", "I once was lost, but now am found,", "Was blind, but now I see."], {"score": "served"}),
        ("Verse 2", ["'Twas grace that taught my heart to fear,", "And grace my fears relieved;", "How precious did that grace appear", "The hour I first believed!"], {"score": "served"}),
        ("Verse 3", ["Through many dangers, toils and snares,", "I have already come;", "'Tis grace hath brought me safe thus far,", "And grace will lead me home."], {"score": "served"}),
        ("Verse 4", ["The Lord has promised good to me,", "His word my hope secures;", "He will my shield and portion be", "As long as life endures."], {"score": "served"}),
    ]),
    ("h004", "57", "Come, Thou Fount of Every Blessing", ["theme.thanksgiving", "theme.provision", "theme.dedication", "theme.guidance", "service.giving", "occasion.naming", "occasion.new-year"], [
        ("Verse 1", ["Come, Thou Fount of every blessing,", "Tune my heart to sing Thy grace;", "Streams of mercy, never ceasing,", "Call for songs of loudest praise.", "Teach me some melodious sonnet,", "Sung by flaming tongues above;", "Praise the mount! I'm fixed upon it,", "Mount of Thy redeeming love."], {}),
        ("Verse 2", ["Here I raise my Ebenezer;", "Hither by Thy help I'm come;", "And I hope, by Thy good pleasure,", "Safely to arrive at home.", "Jesus sought me when a stranger,", "Wandering from the fold of God;", "He, to rescue me from danger,", "Interposed His precious blood."], {"flags": ["lyrics_unverified"]}),
        ("Verse 3", ["O to grace how great a debtor", "Daily I'm constrained to be!", "Let Thy goodness, like a fetter,", "Bind my wandering heart to Thee.", "Prone to wander, Lord, I feel it,", "Prone to leave the God I love;", "Here's my heart, O take and seal it,", "Seal it for Thy courts above."], {}),
    ]),
    ("h005", "88", "Rock of Ages", ["theme.cross", "service.communion", "theme.forgiveness", "theme.supplication", "theme.grace", "theme.protection"], [
        ("Verse 1", ["Rock of Ages, cleft for me,", "Let me hide myself in Thee;", "Let the water and the blood,", "From Thy wounded side which flowed,", "Be of sin the double cure,", "Save from wrath and make me pure."], {"score": "served"}),
        ("Verse 2", ["Not the labours of my hands", "Can fulfil Thy law's demands;", "Could my zeal no respite know,", "Could my tears for ever flow,", "All for sin could not atone;", "Thou must save, and Thou alone."], {"score": "served"}),
        ("Verse 3", ["Nothing in my hand I bring,", "Simply to Thy cross I cling;", "Naked, come to Thee for dress;", "Helpless, look to Thee for grace;", "Foul, I to the fountain fly;", "Wash me, Saviour, or I die."], {"score": "served", "flags": ["reconstructed_from_counterpart"], "status": "reconstructed_review"}),
    ]),
    ("h006", "104", "Blessed Assurance", ["theme.faith", "theme.hope", "theme.fellowship", "theme.service", "theme.family", "service.after-teaching", "occasion.marriage"], [
        ("Verse 1", ["Blessed assurance, Jesus is mine!", "O what a foretaste of glory divine!", "Heir of salvation, purchase of God,", "Born of His Spirit, washed in His blood."], {}),
        ("Refrain", ["This is my story, this is my song,", "Praising my Saviour all the day long;", "This is my story, this is my song,", "Praising my Saviour all the day long."], {}),
        ("Verse 2", ["Perfect submission, perfect delight,", "Visions of rapture now burst on my sight;", "Angels descending bring from above", "Echoes of mercy, whispers of love."], {}),
        ("Refrain", ["This is my story, this is my song,", "Praising my Saviour all the day long;", "This is my story, this is my song,", "Praising my Saviour all the day long."], {}),
    ]),
    ("h007", "130", "It Is Well with My Soul", ["theme.comfort", "theme.faith", "theme.hope", "theme.cross", "theme.protection", "occasion.burial", "occasion.visiting-sick"], [
        ("Verse 1", ["When peace, like a river, attendeth my way,", "When sorrows like sea billows roll;", "Whatever my lot, Thou hast taught me to say,", "It is well, it is well with my soul."], {}),
        ("Refrain", ["It is well with my soul,", "It is well, it is well with my soul."], {"voice": ["(It is well,)", "(with my soul,)"]}),
        ("Verse 2", ["Though Satan should buffet, though trials should come,", "Let this blest assurance control,", "That Christ has regarded my helpless estate,", "And hath shed His own blood for my soul."], {}),
    ]),
    ("h008", "201", "Abide with Me", ["service.closing", "service.prayer", "theme.comfort", "theme.guidance", "theme.protection", "occasion.burial", "occasion.visiting-sick"], [
        ("Verse 1", ["Abide with me; fast falls the eventide;", "The darkness deepens; Lord, with me abide!", "When other helpers fail and comforts flee,", "Help of the helpless, O abide with me."], {"score": "served"}),
        ("Verse 2", ["Swift to its close ebbs out life's little day;", "Earth's joys grow dim, its glories pass away;", "Change and decay in all around I see;", "O Thou who changest not, abide with me."], {"score": "served"}),
        ("Verse 3", ["I need Thy presence every passing hour;", "What but Thy grace can foil the tempter's power?", "Who, like Thyself, my guide and stay can be?", "Through cloud and sunshine, O abide with me."], {}),
    ]),
]

GROUPS = [
    ("service", "Parts of a service", "Hymns for each moment of a gathering.", [
        ("opening", "Opening", "Gathering and call to worship."), ("communion", "Communion", "The Lord's Supper."),
        ("giving", "Giving", "Offering and stewardship."), ("after-teaching", "After teaching", "Responding to the message."),
        ("gospel-call", "Gospel call", "Invitation to follow Christ."), ("prayer", "Prayer", "Before and after prayer."),
        ("closing", "Closing", "Sending out and benediction.")]),
    ("theme", "Themes", "What the hymn is about.", [
        ("thanksgiving", "Thanksgiving", "Gratitude for God's goodness."), ("forgiveness", "Forgiveness", "Confession and mercy."),
        ("supplication", "Supplication", "Asking God for help."), ("provision", "Provision", "God's care for daily needs."),
        ("protection", "Protection", "God as shelter and keeper."), ("praise", "Praise", "Celebrating God."),
        ("worship", "Adoration", "Reverence before God."), ("scripture", "God's word", "The Bible and its message."),
        ("faith", "Faith & trust", "Trusting God."), ("hope", "Hope", "Confidence in what is to come."),
        ("comfort", "Comfort", "Consolation in sorrow."), ("grace", "Grace & salvation", "God's saving grace."),
        ("cross", "The cross", "Christ's death at Calvary."), ("resurrection", "Resurrection", "Christ risen."),
        ("dedication", "Dedication", "Committing life to God."), ("guidance", "Guidance", "God leading the way."),
        ("fellowship", "Fellowship", "Love and unity together."), ("mission", "Mission", "Sharing the gospel."),
        ("service", "Serving others", "Love in action."), ("family", "Family", "Children and the home."),
        ("birth", "Birth of Jesus", "Advent and Christmas.")]),
    ("occasion", "Occasions", "Special days and milestones.", [
        ("marriage", "Marriage", "Weddings and anniversaries."), ("naming", "Naming", "Thanksgiving for a child."),
        ("birthday", "Birthday", "Thanksgiving for life."), ("burial", "Funeral", "Burial and remembrance."),
        ("visiting-sick", "Visiting the sick", "Care and healing."), ("new-year", "New year", "Watchnight and new beginnings."),
        ("church-anniversary", "Church anniversary", "The life of the congregation.")]),
]

# Audio catalogue: hymn id -> (masks, section ids/titles); every mix lasts AUDIO_MS.
AUDIO = {"h003": [15, 1, 8], "h006": [15, 2]}
AUDIO_MS, RATE = 2000, 8000
VOICE_HZ = {1: 523.25, 2: 392.0, 4: 329.63, 8: 196.0}

FONT = {"0": "111101101101111", "1": "010110010010111", "2": "111001111100111", "3": "111001111001111",
        "4": "101101111001001", "5": "111100111001111", "6": "111100111101111", "7": "111001001001001",
        "8": "111101111101111", "9": "111101111001111", "-": "000000111000000"}


def sha(data):
    return hashlib.sha256(data).hexdigest()


def write(path, data):
    path.parent.mkdir(parents=True, exist_ok=True)
    path.write_bytes(data if isinstance(data, bytes) else data.encode())


def png(label, seed, w=480, h=240):
    """A white score page: two staves, note heads, a solid block and the label in block digits."""
    px = [bytearray(b"\xff" * w) for _ in range(h)]

    def fill(x0, y0, x1, y1):
        for y in range(max(0, y0), min(h, y1)):
            px[y][max(0, x0):min(w, x1)] = b"\x00" * (min(w, x1) - max(0, x0))

    staves = (70, 160)
    for top in staves:
        for i in range(5):
            fill(20, top + 10 * i, w - 20, top + 10 * i + 1)
        fill(20, top, 21, top + 41)
        fill(w - 21, top, w - 20, top + 41)
    for n in range(12):  # note heads, placed by seed
        x = 70 + n * 32
        y = staves[n % 2] + ((seed * 7 + n * 5) % 9) * 5
        for dy in range(-4, 5):
            half = int(6 * math.sqrt(1 - (dy / 5) ** 2))
            fill(x - half, y + dy, x + half, y + dy + 1)
        fill(x + 5, y - 28, x + 7, y)  # stem
    size = 20 + seed * 3  # the big solid shape
    fill(w - 40 - size, 12, w - 40, 12 + min(size, 50))
    for i, ch in enumerate(label):  # label, 3x5 glyphs at scale 4
        for j, bit in enumerate(FONT[ch]):
            if bit == "1":
                fill(20 + i * 16 + (j % 3) * 4, 12 + (j // 3) * 4, 24 + i * 16 + (j % 3) * 4, 16 + (j // 3) * 4)

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)

    raw = b"".join(b"\x00" + bytes(row) for row in px)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 0, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def wav(mask, hymn_index):
    """16-bit mono PCM, AUDIO_MS long: the sum of the mask's voices, a little higher per hymn."""
    voices = [hz * (1 + 0.05 * hymn_index) for bit, hz in VOICE_HZ.items() if mask & bit]
    count = RATE * AUDIO_MS // 1000
    samples = b"".join(struct.pack("<h", round(9000 * sum(math.sin(2 * math.pi * f * t / RATE) for f in voices) / len(voices)))
                       for t in range(count))
    return (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE * 2, 2, 16)
            + b"data" + struct.pack("<I", len(samples)) + samples)


def clean(folder, suffix):
    if folder.is_dir():
        for f in folder.glob("*" + suffix):
            f.unlink()


def main():
    clean(ASSETS / "scores", ".png")
    clean(SERVED / "content/scores", ".png")
    clean(SERVED / "audio", ".m4a")

    scores, rows = [], []
    for ordinal, (hid, number, title, _, pages) in enumerate(HYMNS, 1):
        out = []
        for slide, (section, lines, extra) in enumerate(pages, 1):
            images = []
            if "score" in extra:
                data = png(f"{number}-{slide}", ordinal * 3 + slide)
                path = f"scores/{sha(data)}.png"
                write((ASSETS if extra["score"] == "bundled" else SERVED / "content") / path, data)
                scores.append((path, len(data), sha(data)))
                images.append(path)
            out.append({"slide": slide, "section": section, "lines": lines,
                        "additional_voice_lines": extra.get("voice", []), "score_images": images,
                        "review_flags": extra.get("flags", []),
                        "transcription_status": extra.get("status", "verified")})
        lyrics = "\n".join(l for p in out for l in p["lines"] + p["additional_voice_lines"])
        notes = int(any(p["score_images"] for p in out))
        rows.append((ordinal, hid, number, title, notes, json.dumps({"pages": out}, ensure_ascii=False), lyrics))

    db = ASSETS / "library.db"
    db.unlink(missing_ok=True)
    con = sqlite3.connect(db)
    con.executescript("""
        CREATE TABLE android_metadata (locale TEXT);
        INSERT INTO android_metadata VALUES ('en_US');
        CREATE TABLE hymns (id TEXT NOT NULL UNIQUE, number TEXT NOT NULL, title TEXT NOT NULL,
            notes_available INTEGER NOT NULL, status TEXT NOT NULL, content_json TEXT NOT NULL, ordinal INTEGER NOT NULL);
        CREATE VIRTUAL TABLE hymns_search USING fts4(title, lyrics);
    """)
    for ordinal, hid, number, title, notes, content, lyrics in rows:
        con.execute("INSERT INTO hymns (rowid, id, number, title, notes_available, status, content_json, ordinal) "
                    "VALUES (?, ?, ?, ?, ?, 'ready', ?, ?)", (ordinal, hid, number, title, notes, content, ordinal))
        con.execute("INSERT INTO hymns_search (rowid, title, lyrics) VALUES (?, ?, ?)", (ordinal, title, lyrics))
    con.commit()
    con.execute("INSERT INTO hymns_search (hymns_search) VALUES ('optimize')")
    con.commit()
    con.execute("VACUUM")
    con.close()

    records = ",\n".join(f'    {{"path":"{p}","bytes":{b},"sha256":"{s}"}}' for p, b, s in scores)
    write(ASSETS / "score-manifest.json",
          f'{{\n  "schema_version": 1,\n  "library_id": "{LIBRARY_ID}",\n  "scores": [\n{records}\n  ]\n}}\n')

    categories = {
        "schema_version": 1,
        "groups": [{"id": g, "name": n, "description": d} for g, n, d, _ in GROUPS],
        "categories": [{"id": f"{g}.{c}", "group": g, "name": n, "description": d} for g, _, _, cs in GROUPS for c, n, d in cs],
        "assignments": [{"hymn_id": h[0], "category_ids": h[3]} for h in HYMNS],
    }
    write(ASSETS / "category-manifest.json", json.dumps(categories, indent=2, ensure_ascii=False) + "\n")

    entries = []
    for hid, masks in AUDIO.items():
        index = [h[0] for h in HYMNS].index(hid)
        hymn = HYMNS[index]
        mixes = []
        for mask in masks:
            data = wav(mask, index)
            write(SERVED / f"audio/{sha(data)}.m4a", data)
            mixes.append({"mask": mask, "sha256": sha(data), "bytes": len(data), "durationMs": AUDIO_MS})
        step, seen, sections = AUDIO_MS // len(hymn[4]), {}, []
        for i, (title, _, _) in enumerate(hymn[4]):  # one section per page, ids unique
            slug = title.lower().replace(" ", "-")
            seen[slug] = seen.get(slug, 0) + 1
            sections.append({"id": slug if seen[slug] == 1 else f"{slug}-{seen[slug]}", "title": title,
                             "startMs": i * step, "endMs": AUDIO_MS if i == len(hymn[4]) - 1 else (i + 1) * step})
        entries.append({"id": hid, "title": hymn[2], "preview": hid == "h006",
                        "credit": "Stand-in recording: generated test tones", "licence": "Public domain text; generated audio",
                        "sections": sections, "mixes": mixes})
    write(SERVED / "audio/catalogue.json",
          json.dumps({"version": 1, "libraryId": LIBRARY_ID, "hymns": entries}, indent=2) + "\n")

    package = b"Hymn Companion stand-in update package"
    write(SERVED / "latest.json", json.dumps({
        "libraryId": LIBRARY_ID, "versionCode": 2, "versionName": "0.2.0", "bytes": 12_345_678,
        "downloadUrl": "https://hymnal.example/hymn/download", "sha256": sha(package),
        "notes": "Stand-in release for tests."}, indent=2) + "\n")


if __name__ == "__main__":
    main()

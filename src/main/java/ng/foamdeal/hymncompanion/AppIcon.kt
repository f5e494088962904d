/*
 * A fixed set of icon identifiers. Each constant names one icon and carries no data of its own.
 */
package ng.foamdeal.hymncompanion

enum class AppIcon {
    Home, Book, Search, Heart, Clock, List, Settings, More, Back, Add, Share,
    Text, Notes, Sun, Moon, ChevronRight, ChevronLeft, Up, Down, Delete, Edit,
    Play, Pause, Close, Download, Upload, Check, Focus, Info, Music, Grip, Link, Sort, Filter, Bookmark, ChevronDown,
}

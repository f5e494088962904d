/*
 * Builds a fixed, in-memory catalogue of reusable service sections and ready-made service
 * templates. Each section preset pairs a short key, a display name and a one-line purpose with the
 * category ids it draws on. Each template names its sections by those short keys, which a key
 * index turns into the preset objects while the template list is built. The finished templates are
 * then indexed by id for lookup. Everything is created once, when the object is first accessed,
 * and property initializers run top to bottom, so the order in which the lists and indexes are
 * declared matters.
 */
package ng.foamdeal.hymncompanion

object ServiceTemplates {
    /**
     * Section presets, each built through section() with a single category id. Templates refer to
     * a section by its key, while the dotted id names the category the section is linked to. Keys
     * must stay unique, because byKey keeps only the last preset for a repeated key and silently
     * hides the earlier ones. For example, the "unity" entry is shown as "Fellowship & unity" and
     * carries the one category "theme.fellowship", so its key and category name differ.
     */
    val sections: List<SectionPreset> = listOf(
        section("opening", "Opening", "Gather hearts and begin together.", "service.opening"),
        section("communion", "Communion", "Remember Jesus’ body, blood and sacrifice.", "service.communion"),
        section("giving", "Collection & giving", "Reflect on generosity and stewardship.", "service.giving"),
        section("teaching", "After teaching", "Respond to the message.", "service.after-teaching"),
        section("call", "Gospel call", "Invite a response to Christ.", "service.gospel-call"),
        section("closing", "Closing", "Go with faith, hope and a shared purpose.", "service.closing"),
        section("thanks", "Thanksgiving", "Give thanks for God’s goodness.", "theme.thanksgiving"),
        section("forgiveness", "Forgiveness", "Seek mercy with a humble heart.", "theme.forgiveness"),
        section("supplication", "Supplication", "Bring needs and requests before God.", "theme.supplication"),
        section("provision", "Provision", "Trust God for daily needs.", "theme.provision"),
        section("protection", "Protection", "Seek God’s shelter and keeping.", "theme.protection"),
        section("prayer", "Prayer", "Prepare for prayer and intercession.", "service.prayer"),
        section("praise", "Praise", "Celebrate who God is and what He has done.", "theme.praise"),
        section("worship", "Adoration", "Honour God with reverence.", "theme.worship"),
        section("word", "God’s word", "Prepare to hear and learn from Scripture.", "theme.scripture"),
        section("faith", "Faith & trust", "Encourage trust in God.", "theme.faith"),
        section("hope", "Hope", "Look forward with confidence in Christ.", "theme.hope"),
        section("comfort", "Comfort", "Make room for sorrow, care and reassurance.", "theme.comfort"),
        section("grace", "Grace & salvation", "Reflect on God’s saving grace.", "theme.grace"),
        section("cross", "The cross", "Remember the love shown at Calvary.", "theme.cross"),
        section("risen", "Resurrection", "Reflect on Christ risen and new life.", "theme.resurrection"),
        section("dedication", "Dedication", "Commit our lives and plans to God.", "theme.dedication"),
        section("guidance", "Guidance", "Ask God to lead the way.", "theme.guidance"),
        section("unity", "Fellowship & unity", "Strengthen love and life together.", "theme.fellowship"),
        section("mission", "Sharing the gospel", "Encourage service and outreach.", "theme.mission"),
        section("service", "Serving others", "Commit to love expressed in action.", "theme.service"),
        section("family", "Children & family", "Give thanks for children and the home.", "theme.family"),
        section("marriage", "Marriage & blessing", "Pray for a faithful life together.", "occasion.marriage"),
        section("child", "Thanksgiving for a child", "Welcome a child with gratitude and prayer.", "occasion.naming"),
        section("birthday", "Thanksgiving for life", "Celebrate another year of life.", "occasion.birthday"),
        section("remembrance", "Remembrance", "Remember with comfort and Christian hope.", "occasion.burial"),
        section("sick", "Care & healing", "Offer reassurance in illness.", "occasion.visiting-sick"),
        section("year", "A new beginning", "Look back with thanks and forward in faith.", "occasion.new-year"),
        section("anniversary", "Congregational thanksgiving", "Give thanks for the life of the congregation.", "occasion.church-anniversary"),
        section("birth", "The birth of Jesus", "Reflect on Christ’s coming.", "theme.birth"),
    )

    /**
     * Index from section key to preset, read by template(). It must be declared after sections and
     * before all, because object properties initialize in declaration order and all calls
     * template(). If it were moved below all, it would still be uninitialized while the templates
     * are built, and initializing the object would fail.
     */
    private val byKey = sections.associateBy { it.key }

    /**
     * Built-in templates in display order. Each call passes the template id, title, group label
     * and description, followed by the section keys in the order they run in the service. A key
     * missing from sections makes getValue throw, so a typo fails the first time ServiceTemplates
     * is touched instead of leaving a template with a gap. For example, "healing" resolves to five
     * presets: Comfort, Care & healing, Supplication, Faith & trust and Closing, with the second
     * linked to "occasion.visiting-sick".
     */
    val all: List<ServiceTemplate> = listOf(
        template("lords-day", "Lord’s Day", "Church gatherings", "A starting order for Sunday worship.", "opening", "communion", "giving", "teaching", "call", "closing"),
        template("prayer-meeting", "Prayer meeting", "Prayer & devotion", "Move from thanksgiving to specific needs.", "opening", "thanks", "forgiveness", "supplication", "provision", "protection", "closing"),
        template("evening-worship", "Evening worship", "Church gatherings", "Gather again for praise, learning and encouragement.", "opening", "praise", "prayer", "word", "teaching", "call", "closing"),
        template("bible-study", "Bible study", "Church gatherings", "Prepare for Scripture and respond to its message.", "opening", "prayer", "word", "teaching", "closing"),
        template("thanksgiving", "Thanksgiving service", "Church gatherings", "Remember God’s faithfulness with gratitude.", "opening", "praise", "thanks", "provision", "dedication", "closing"),
        template("gospel-meeting", "Gospel meeting", "Church gatherings", "Focus on the message of salvation and response.", "opening", "grace", "cross", "word", "call", "closing"),
        template("baptism", "Baptism celebration", "Church gatherings", "Celebrate faith, salvation and a new beginning.", "opening", "grace", "thanks", "dedication", "unity", "closing"),
        template("singing", "Congregational singing", "Church gatherings", "A varied journey through praise, reflection and hope.", "praise", "worship", "cross", "faith", "hope", "closing"),
        template("church-anniversary", "Church anniversary", "Church gatherings", "Give thanks together and renew a shared purpose.", "opening", "anniversary", "thanks", "unity", "mission", "closing"),
        template("outreach", "Outreach & mission", "Church gatherings", "Prepare hearts to share the gospel and serve.", "opening", "mission", "service", "prayer", "dedication", "closing"),
        template("morning", "Morning devotion", "Prayer & devotion", "Begin the day with thanks and trust.", "thanks", "word", "guidance", "dedication"),
        template("evening", "Evening devotion", "Prayer & devotion", "Reflect on the day and rest in God’s care.", "thanks", "forgiveness", "protection", "comfort"),
        template("family-devotion", "Family devotion", "Prayer & devotion", "A simple time of faith and prayer at home.", "praise", "word", "family", "prayer", "closing"),
        template("healing", "Prayer for healing", "Prayer & devotion", "Bring illness and care before God.", "comfort", "sick", "supplication", "faith", "closing"),
        template("difficult-times", "Prayer in difficult times", "Prayer & devotion", "Find words for fear, need and renewed hope.", "comfort", "supplication", "provision", "protection", "hope"),
        template("community", "Prayer for the community", "Prayer & devotion", "Pray for neighbours, leaders and shared needs.", "opening", "thanks", "guidance", "supplication", "service", "closing"),
        template("marriage", "Marriage celebration", "Family & milestones", "Gratitude, commitment and prayer for a shared life.", "opening", "marriage", "thanks", "prayer", "dedication", "closing"),
        template("marriage-anniversary", "Marriage anniversary", "Family & milestones", "Give thanks for years together and look ahead.", "thanks", "marriage", "faith", "dedication", "closing"),
        template("naming", "Naming & child thanksgiving", "Family & milestones", "Welcome a child and pray for the family.", "opening", "child", "thanks", "family", "prayer", "closing"),
        template("birthday", "Birthday thanksgiving", "Family & milestones", "Celebrate life and entrust the coming year to God.", "praise", "birthday", "thanks", "guidance", "closing"),
        template("youth", "Youth gathering", "Family & milestones", "Grow in faith, friendship and purpose.", "opening", "praise", "word", "faith", "dedication", "closing"),
        template("children", "Children’s gathering", "Family & milestones", "A short gathering about God’s love and care.", "praise", "family", "word", "thanks", "closing"),
        template("funeral", "Funeral & memorial", "Comfort & remembrance", "Make space for grief, remembrance and hope.", "opening", "comfort", "remembrance", "hope", "closing"),
        template("graveside", "Graveside gathering", "Comfort & remembrance", "A brief order of comfort, prayer and hope.", "comfort", "remembrance", "prayer", "hope"),
        template("sick-visit", "Visiting the sick", "Comfort & remembrance", "A gentle, short visit with reassurance and prayer.", "sick", "faith", "prayer", "comfort"),
        template("bereavement", "Comfort for the bereaved", "Comfort & remembrance", "Support a grieving family with care and Christian hope.", "comfort", "prayer", "remembrance", "hope"),
        template("new-year", "New year & watchnight", "Seasons & reflection", "Reflect, give thanks and begin again with God.", "thanks", "forgiveness", "year", "guidance", "dedication", "closing"),
    )

    /**
     * Lookup from template id to template, built only after all is complete. Ids must stay unique,
     * because associateBy keeps the last template for a duplicated id. An earlier template with
     * that id would then be unreachable by id while still appearing in all.
     */
    val byId = all.associateBy { it.id }

    /**
     * Turns the vararg category ids into a set, so repeated ids collapse to one. Every entry above
     * passes a single id, which gives a one-element set.
     */
    private fun section(key: String, name: String, purpose: String, vararg categories: String) =
        SectionPreset(key, name, purpose, categories.toSet())

    /**
     * Maps each key to its preset through byKey, keeping the given order, so the list order is the
     * service order. A repeated key would place the same preset object in the list twice. getValue
     * throws NoSuchElementException for an unknown key instead of returning null.
     */
    private fun template(id: String, name: String, group: String, description: String, vararg keys: String) =
        ServiceTemplate(id, name, group, description, keys.map { byKey.getValue(it) })
}

package ng.foamdeal.hymncompanion

class ServiceListNewestFirst : Comparator<ServiceList> {
    /**
     * Passing b before a reverses the natural order, so the newest createdAt sorts first.
     */
    override fun compare(a: ServiceList, b: ServiceList): Int =
        compareValues(b.createdAt, a.createdAt)
}

package ng.foamdeal.hymncompanion

class HomeCreatedAtDescending<T> : Comparator<ng.foamdeal.hymncompanion.ServiceList> {
    /**
     * Passing b before a reverses the natural order, so the newest createdAt sorts first.
     */
    override fun compare(a: ng.foamdeal.hymncompanion.ServiceList, b: ng.foamdeal.hymncompanion.ServiceList): Int =
        compareValues(b.createdAt, a.createdAt)
}

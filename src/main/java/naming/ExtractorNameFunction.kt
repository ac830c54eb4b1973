package naming

/** Variant 4 gives an extractor's class simple name. */
class ExtractorNameFunction(private val variant: Int) : (Any) -> String {
    /**
     * The variant is ignored. Anonymous classes give an empty name.
     */
    override fun invoke(extractor: Any): String = extractor.javaClass.simpleName
}

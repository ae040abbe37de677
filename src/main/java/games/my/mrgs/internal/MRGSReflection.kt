package games.my.mrgs.internal

/**
 * Calls into optional libraries by name, so the SDK works without them. Errors are thrown; callers
 * catch them.
 */
object MRGSReflection {
    @JvmStatic
    fun isClassExists(className: String): Boolean = try {
        Class.forName(className)
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    @JvmStatic
    fun invokeStaticMethodWithResult(
        className: String,
        method: String,
        parameterTypes: Array<Class<*>>,
        vararg args: Any?,
    ): Any? = Class.forName(className).getMethod(method, *parameterTypes).invoke(null, *args)

    @JvmStatic
    fun invokeDynamicMethod(`object`: Any?, method: String, parameterTypes: Array<Class<*>>, vararg args: Any?) {
        requireNotNull(`object`) { "No object to call $method on" }.javaClass.getMethod(method, *parameterTypes)
            .invoke(`object`, *args)
    }

    @JvmStatic
    fun getEnumValue(enumClassName: String, value: String): Any? =
        Class.forName(enumClassName).enumConstants?.firstOrNull { (it as Enum<*>).name == value }

    /**
     * Makes an instance through the class's declared no-arg constructor, private or not.
     */
    @JvmStatic
    fun createDeclaredInstance(className: String): Instance {
        val constructor = Class.forName(className).getDeclaredConstructor()
        constructor.isAccessible = true
        return Instance(constructor.newInstance())
    }

    class Instance(private val instance: Any) {
        fun getOriginalInstance(): Any = instance
    }
}

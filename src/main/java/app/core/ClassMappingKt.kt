/*
 * Extension properties turn a Kotlin KClass into its Java Class by casting it to ClassReference
 * and reading jClass, so a KClass of any other implementation fails the cast.
 */
package app.core

import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass
import java.lang.Boolean as JavaBoolean
import java.lang.Byte as JavaByte
import java.lang.Double as JavaDouble
import java.lang.Float as JavaFloat
import java.lang.Long as JavaLong
import java.lang.Short as JavaShort

@Suppress("UNCHECKED_CAST")
val <T : Any> KClass<T>.javaClass: Class<T>
    get() {
        return (this as ClassReference).jClass as Class<T>
    }

@Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
inline val <T : Any> KClass<T>.javaObjectType: Class<T>
    get() {
        val name = (this as ClassReference).jClass
        // Non-primitive classes are already their object type and are returned unchanged.
        if (!name.isPrimitive) return name as Class<T>
        val name2 = name.name
        // The primitive's Class name picks its boxed wrapper, for example int maps to Integer and
        // void to Void; any other name falls back to the primitive class itself.
        return when (name2) {
            "boolean" -> JavaBoolean::class.java
            "byte" -> JavaByte::class.java
            "char" -> Character::class.java
            "double" -> JavaDouble::class.java
            "float" -> JavaFloat::class.java
            "int" -> Integer::class.java
            "long" -> JavaLong::class.java
            "short" -> JavaShort::class.java
            "void" -> Void::class.java
            else -> name
        } as Class<T>
    }

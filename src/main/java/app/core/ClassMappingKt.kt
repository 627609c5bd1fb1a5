package app.core

import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
val <T : Any> KClass<T>.javaClass: Class<T>
    get() {
        // Any KClass that is not a ClassReference throws ClassCastException here.
        return (this as ClassReference).jClass as Class<T>
    }

@Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
inline val <T : Any> KClass<T>.javaObjectType: Class<T>
    get() {
        val name = (this as ClassReference).jClass
        // Primitive classes are swapped for their boxed forms, e.g. int becomes Integer; other
        // classes are returned unchanged.
        if (!name.isPrimitive) return name as Class<T>
        val name2 = name.name
        return when (name2) {
            "boolean" -> java.lang.Boolean::class.java
            "byte" -> java.lang.Byte::class.java
            "char" -> Character::class.java
            "double" -> java.lang.Double::class.java
            "float" -> java.lang.Float::class.java
            "int" -> Integer::class.java
            "long" -> java.lang.Long::class.java
            "short" -> java.lang.Short::class.java
            "void" -> Void::class.java
            else -> name
        } as Class<T>
    }

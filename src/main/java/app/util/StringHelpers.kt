/*
 * Top-level helpers that concatenate strings and values into a StringBuilder or String, fill maps
 * of lists, set FrameLayout params on views after null checks, and wrap a few library calls. The
 * functions share no state and none calls another. Null String arguments are appended as the text
 * "null", both through StringBuilder.append and Kotlin's String + operator.
 */
package app.util

import android.content.Context
import android.os.Parcel
import android.support.v4.app.Fragment
import android.util.Log
import android.view.View
import android.view.ViewManager
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.gms.dynamic.IObjectWrapper
import java.io.File
import java.lang.reflect.Constructor
import kotlin.jvm.internal.InlineMarker
import kotlin.jvm.internal.Intrinsics
import kotlin.ranges.IntRange
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.Flags
import kotlin.reflect.jvm.internal.impl.types.model.SimpleTypeMarker
import kotlinx.coroutines.channels.ReceiveChannel
import org.jetbrains.anko.internals.AnkoInternals
import org.threeten.bp.temporal.TemporalField

/**
 * The builder is returned unfinished so callers can keep appending; for example, concatTwo("a",
 * null) holds "anull".
 */
fun concatTwo(first: String?, second: String?): StringBuilder = StringBuilder().append(first).append(second)
fun concatThree(first: String?, second: String?, third: String?): StringBuilder = StringBuilder().append(first).append(second).append(third)

/**
 * The marker is appended through its toString, or as "null" when it is null.
 */
fun newBuilderWithTypeMarker(prefix: String?, marker: SimpleTypeMarker?, suffix: String?): StringBuilder =
    StringBuilder().append(prefix).append(marker).append(suffix)

/** Stores [list] under [key] and starts a new list of [capacity] holding [first]. */
fun <T> putListAndStartNew(key: Int, map: HashMap<Int, ArrayList<T>>, list: ArrayList<T>, capacity: Int, first: T): ArrayList<T> {
    // This replaces any list already stored under key, and the map keeps a reference to list, so
    // later changes to list show through the map.
    map[key] = list
    // The capacity only sizes the initial backing array; a negative value makes ArrayList throw
    // IllegalArgumentException.
    val next = ArrayList<T>(capacity)
    next.add(first)
    return next
}

/** Adds [value] to [list], stores [finished] under [key] and returns a new empty list of [capacity]. */
fun <T> putAndCreateList(list: ArrayList<T>, value: T, key: Int, map: HashMap<Int, ArrayList<T>>, finished: ArrayList<T>, capacity: Int): ArrayList<T> {
    // The value goes into list, not into finished, so the two lists can differ.
    list.add(value)
    map[key] = finished
    return ArrayList(capacity)
}

/**
 * If key already exists, its old list is replaced, and LinkedHashMap keeps the key's original
 * iteration position.
 */
fun createListEntry(map: LinkedHashMap<Any?, ArrayList<Any?>>, key: Any?): ArrayList<Any?> {
    return ArrayList<Any?>().also { map[key] = it }
}

fun createMapListEntry(map: MutableMap<Any?, ArrayList<Any?>>, key: Any?): ArrayList<Any?> {
    return ArrayList<Any?>().also { map[key] = it }
}

/**
 * The channel is cancelled with cause, which may be null, between paired finallyStart and
 * finallyEnd markers that take the two ids unchanged.
 */
fun cancelChannel(finallyStart: Int, channel: ReceiveChannel<*>, cause: Throwable?, finallyEnd: Int) {
    InlineMarker.finallyStart(finallyStart)
    channel.cancel(cause)
    InlineMarker.finallyEnd(finallyEnd)
}

/**
 * The index must lie in 0 until data.length, otherwise the read throws before transform runs.
 */
fun <T> invokeCharTransform(data: CharSequence, index: Int, transform: (Char) -> T): T = transform(data[index])

fun setFrameLayoutParams(view: View?, viewName: String, width: Int, height: Int) {
    // This throws, naming viewName, when view is null, so the !! below cannot fail; any existing
    // layout params are replaced.
    Intrinsics.checkParameterIsNotNull(view, viewName)
    view!!.layoutParams = FrameLayout.LayoutParams(width, height)
}

fun setFrameLayoutParamsWithGravity(view: View?, viewName: String, width: Int, height: Int, gravity: Int) {
    Intrinsics.checkParameterIsNotNull(view, viewName)
    view!!.layoutParams = FrameLayout.LayoutParams(width, height, gravity)
}

/**
 * Both checks run before any params are built, and config mutates params before assignment, so the
 * view receives them fully configured in one set.
 */
fun applyLayoutParams(view: View?, viewName: String, config: (FrameLayout.LayoutParams.() -> Unit)?, configName: String, width: Int, height: Int) {
    Intrinsics.checkParameterIsNotNull(view, viewName)
    Intrinsics.checkParameterIsNotNull(config, configName)
    val params = FrameLayout.LayoutParams(width, height)
    config!!.invoke(params)
    view!!.layoutParams = params
}

fun applyLayoutParamsWithGravity(view: View?, viewName: String, config: (FrameLayout.LayoutParams.() -> Unit)?, configName: String, width: Int, height: Int, gravity: Int) {
    Intrinsics.checkParameterIsNotNull(view, viewName)
    Intrinsics.checkParameterIsNotNull(config, configName)
    val params = FrameLayout.LayoutParams(width, height, gravity)
    config!!.invoke(params)
    view!!.layoutParams = params
}

/**
 * Only the plain string of the text is appended, so spans are dropped.
 */
fun appendEditTextWithSuffix(view: EditText, builder: StringBuilder, suffix: String?) {
    builder.append(view.text.toString())
    builder.append(suffix)
}

fun logFragment(message: String?, fragment: Fragment?, tag: String?) {
    // A null message or fragment is logged as "null", and a non-null fragment through its
    // toString.
    Log.v(tag, message + fragment)
}

/**
 * The checks run in order, so the first null argument throws and the later ones go unchecked.
 */
fun checkNotNullPairs(first: String?, firstName: String, second: String?, secondName: String, third: String?, thirdName: String) {
    Intrinsics.checkParameterIsNotNull(first, firstName)
    Intrinsics.checkParameterIsNotNull(second, secondName)
    Intrinsics.checkParameterIsNotNull(third, thirdName)
}

fun appendStringCharString(builder: StringBuilder, first: String?, separator: Char, second: String?) {
    builder.append(first)
    builder.append(separator)
    builder.append(second)
}

fun appendFourStrings(builder: StringBuilder, first: String?, second: String?, third: String?, fourth: String?) {
    builder.append(first)
    builder.append(second)
    builder.append(third)
    builder.append(fourth)
}

/**
 * Equal values collapse, so the set grows by zero to four entries.
 */
fun <T> addAllToSet(set: HashSet<T>, first: T, second: T, third: T, fourth: T) {
    set.add(first)
    set.add(second)
    set.add(third)
    set.add(fourth)
}

/**
 * Class.constructors lists only public constructors in no guaranteed order, so which one is first
 * isn't fixed; the result is null when there are none.
 */
fun firstConstructor(type: Class<*>, name: String): Constructor<*>? {
    val constructors: Array<Constructor<*>>? = type.constructors
    Intrinsics.checkExpressionValueIsNotNull(constructors, name)
    return constructors!!.firstOrNull()
}

/**
 * A null result from get throws, naming name, instead of being unboxed.
 */
fun readBooleanFlag(field: Flags.BooleanFlagField, flags: Int, name: String): Boolean {
    val value: Boolean? = field.get(flags)
    Intrinsics.checkExpressionValueIsNotNull(value, name)
    return value!!
}

/**
 * The factory receives the context taken from manager and passed through wrapContextIfNeeded with
 * theme.
 */
fun <T> invokeWithWrappedContext(internals: AnkoInternals, manager: ViewManager, theme: Int, factory: (Context) -> T): T =
    factory(internals.wrapContextIfNeeded(internals.getContext(manager), theme))

/**
 * The capacity is only a sizing hint; for example, buildString(16, "id=", 5) gives "id=5".
 */
fun buildString(capacity: Int, first: String?, second: Int) =
    StringBuilder(capacity).append(first).append(second).toString()

fun buildStringWithSecond(capacity: Int, first: String?, second: Int, third: String?, fourth: Int) =
    StringBuilder(capacity).append(first).append(second).append(third).append(fourth).toString()

fun buildThreeStrings(capacity: Int, first: String?, second: String?, third: String?): String =
    StringBuilder(capacity).append(first).append(second).append(third).toString()

/**
 * The sum wraps on Int overflow, with no error raised.
 */
fun sumOfFour(first: Int, second: Int, third: Int, fourth: Int) = first + second + third + fourth

/**
 * A null value counts as "null", so lengthPlusInt(null, 1) is 5.
 */
fun lengthPlusInt(value: String?, add: Int) = value.toString().length + add

fun buildFourStrings(capacity: Int, first: String?, second: String?, third: String?, fourth: String?): String =
    StringBuilder(capacity).append(first).append(second).append(third).append(fourth).toString()

/**
 * For example, concatChar(null, 'x') gives "nullx".
 */
fun concatChar(value: String?, char: Char) = value + char

fun appendStringWithInt(a: String?, b: Int) = a + b

fun appendThreeValues(a: String?, b: Int, c: String?) = a + b + c

fun concatWithTwoInts(first: String?, second: Int, third: String?, fourth: Int) = first + second + third + fourth

fun concatLong(value: String?, number: Long) = value + number

fun concatFragment(prefix: String?, fragment: Fragment?, suffix: String?) = prefix + fragment + suffix

fun concatFile(prefix: String?, file: File?, suffix: String?) = prefix + file + suffix

fun concatClassName(prefix: String?, type: Class<*>?, suffix: Char) = prefix + type + suffix

fun concatObject(value: String?, other: Any?) = value + other

/**
 * An empty range still returns its bound plus add; for example, 5..2 with add 1 gives 3.
 */
fun endInclusivePlus(range: IntRange, add: Int) = range.endInclusive + add

fun concatStrings(first: String?, second: String?) = first + second

fun concatThreeStrings(first: String?, second: String?, third: String?) = first + second + third

fun concatAll(value: String?, field: String?, query: String?, fragment: String?) = value + field + query + fragment

fun concatTemporalField(value: String?, field: TemporalField?) = value + field

/**
 * These append to the caller's builder, mutating it, and return its whole content, including any
 * earlier text.
 */
fun concatIntAndString(builder: StringBuilder, value: Int, suffix: String?) = builder.append(value).append(suffix).toString()

fun concatLongAndString(builder: StringBuilder, value: Long, suffix: String?) = builder.append(value).append(suffix).toString()

fun appendStringAndChar(builder: StringBuilder, value: String?, char: Char) = builder.append(value).append(char).toString()

fun appendTwoAndBuild(builder: StringBuilder, first: String?, second: String?) = builder.append(first).append(second).toString()

/**
 * The list is appended through its toString, such as "[1, 2]".
 */
fun appendListAndString(builder: StringBuilder, list: List<*>?, suffix: String?) = builder.append(list).append(suffix).toString()

fun newBuilderWithChar(char: Char): StringBuilder = StringBuilder().append(char)

fun readObjectWrapper(parcel: Parcel): IObjectWrapper? {
    val wrapper = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder())
    // The parcel is recycled right after the binder is read, so the caller must not use it again.
    parcel.recycle()
    return wrapper
}

fun newBuilderWithString(text: String?): StringBuilder = StringBuilder().append(text)

fun newBuilderWithStringIntString(first: String?, number: Int, second: String?): StringBuilder =
    StringBuilder().append(first).append(number).append(second)

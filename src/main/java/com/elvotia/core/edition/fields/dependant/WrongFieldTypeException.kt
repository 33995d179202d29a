package com.elvotia.core.edition.fields.dependant

/**
 * Means that the result of the JS cannot be parsed into the type of the given computed field
 *
 * @param value Value that could not be parsed
 * @param fieldType Type of the field wanting to parse the value
 */
class WrongFieldTypeException(value: Any, fieldType: String): Exception("Trying to parse ${value.toString()} into field type $fieldType")

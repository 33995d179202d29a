package com.elvotia.air.api.models

/**
 * The "creator" object of a structure; the app reads none of its keys.
 */
class DAACreator

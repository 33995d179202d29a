package com.elvotia.air.api.models

/**
 * The "nfc" object of a structure; the app reads none of its keys.
 */
class DAANFC

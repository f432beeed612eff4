package com.calvetor.np2900w.core

import java.io.IOException

/** A release manifest that is not signed by the release key, or not a valid manifest. */
class FwManifestException(msg: String) : IOException(msg)

package com.obtevan.myandroidauto.obd

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/** A byte pipe conversing with one ELM327 OBD-II adapter. */
class ObdPipe(val input: InputStream, val output: OutputStream, val closer: Closeable)

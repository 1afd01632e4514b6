/*
 * Stand-in for libstlport_shared, the NDK's C++ runtime that SantaActivity loads before
 * libsantavoice. The voice engine here is plain C and needs nothing from it.
 */

/*
 * Stand-in for FMOD's native library (libfmod.so), which AppActivity loads before org.fmod.FMOD.init.
 * The game shell makes no native FMOD call, so the library is empty.
 */

// Reads back from the engine's stand-in library (stubs/hockeynations2011.c) what the activity
// handed it, for the tests.
package com.elritia.hockeynations2011thddemo;

final class EngineStandIn {
    /** The APK path of the last pack that was mounted, or "" when none was. */
    static native String mountedPack();
}

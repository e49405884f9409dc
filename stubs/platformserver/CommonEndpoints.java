/*
 * Part of the platform server stand-in (PlatformServer): the endpoints of the SDK core, and the
 * registration of each area's endpoint file.
 */
package platformserver;

final class CommonEndpoints {

    private CommonEndpoints() {
    }

    static void register() {
        // Each area registers its own endpoint file here, one line each.
        PushEndpoints.register();
    }
}

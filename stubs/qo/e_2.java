// Stand-in for the camera library's size selectors (outside code): the names the code combines;
// the stand-in camera's pictures keep the size of the image it sees.
package qo;

public final class e_2 {
    private e_2() {
    }

    public static c_2 a(c_2... selectors) {
        return new c_2() {
        };
    }

    public static c_2 b(a_2 ratio, float delta) {
        return new c_2() {
        };
    }

    public static c_2 c() {
        return new c_2() {
        };
    }

    public static c_2 i(int size) {
        return new c_2() {
        };
    }

    public static c_2 j(c_2... selectors) {
        return new c_2() {
        };
    }
}

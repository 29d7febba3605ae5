// Stand-in for the host platform: creates service objects by class name.
package kd.hr.hbp.common.util;

public class HRTypesContainer {
    public static Object createInstance(String className) throws ReflectiveOperationException {
        return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    }
}

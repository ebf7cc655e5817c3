/*
 * Stands in for React Native's native map: Arguments.createMap() builds a WritableNativeMap,
 * whose library can't load here, so the host hands the module a JavaOnlyMap instead.
 */
package app.obvilia.support;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {

    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}

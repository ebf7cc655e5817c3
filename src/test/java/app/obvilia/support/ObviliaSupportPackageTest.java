/*
 * Checks that ObviliaSupportPackage, loaded through ReactHost as the app would load it, yields
 * exactly one native module, named ObviliaSupport, and no view managers.
 */
package app.obvilia.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObviliaSupportPackageTest {

    @Test
    public void packageLoadsTheOneModuleAndNoViewManagers() {
        ReactHost host = new ReactHost();

        assertEquals(1, host.modules.size());
        assertEquals("ObviliaSupport", host.modules.get(0).getName());
        // A fresh package is built here because ReactHost keeps only the modules it created.
        assertTrue(new ObviliaSupportPackage().createViewManagers(host.context).isEmpty());
    }
}

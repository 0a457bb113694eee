/*
 * Starts the panel stand-in (PanelStub) before the first test of the run (surefire's listener, set
 * in pom.xml), so that every TLS client a test builds, in any Robolectric sandbox, trusts it.
 */
package stubs

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class PanelStubListener : RunListener() {
    override fun testRunStarted(description: Description?) = PanelStub.start()
}

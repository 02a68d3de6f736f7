// Stand-in for the Spotlight library's com.wooplr.spotlight.utils.SpotlightListener (not served by any
// registry): hears that the user closed the spotlight with the given usage id.
package com.wooplr.spotlight.utils;

public interface SpotlightListener {

    void onUserClicked(String usageId);
}

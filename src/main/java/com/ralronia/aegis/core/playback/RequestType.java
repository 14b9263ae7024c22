/*
 * Tags a DRM request failure as coming from provisioning or from key fetching.
 */
package com.ralronia.aegis.core.playback;

public enum RequestType {
    PROVISION, KEY
}

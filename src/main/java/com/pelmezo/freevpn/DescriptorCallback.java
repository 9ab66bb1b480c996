/*
 * Callback that receives the tunnel's file descriptor once a connection is established.
 */
package com.pelmezo.freevpn;

import android.os.ParcelFileDescriptor;

interface DescriptorCallback {
    void onEstablished(ParcelFileDescriptor pfd);
}

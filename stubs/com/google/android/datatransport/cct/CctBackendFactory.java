/*
 * Stand-in for the data-transport library's CctBackendFactory, whose backend sends events to a
 * collection server that can't be had here. The real class ships only in an AAR and makes its
 * backend from another creation-context type. This one makes a plain backend that sends nothing.
 */
package com.google.android.datatransport.cct;

import unnamed.BackendCreationContext;
import unnamed.DeliveryBackend;

public class CctBackendFactory {
    public DeliveryBackend create(BackendCreationContext context) {
        return new DeliveryBackend(context);
    }
}

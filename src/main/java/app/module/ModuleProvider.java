/*
 * Contract for creating a module from a Context and listing the dependencies it needs.
 */
package app.module;

import android.content.Context;

import java.util.List;

public interface ModuleProvider {
    Object createModule(Context context);

    List dependencies();
}

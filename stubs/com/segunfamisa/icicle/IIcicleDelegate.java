// Stand-in for the Icicle library (com.segunfamisa.icicle): the interface of the generated
// <Class>$$Icicle delegates that save and restore a target's fields in a Bundle.
package com.segunfamisa.icicle;

import android.os.Bundle;

public interface IIcicleDelegate<T> {
    void freeze(T target, Bundle bundle);

    void thaw(T target, Bundle bundle);
}

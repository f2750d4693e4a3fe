// Stand-in for a minified reactive library that no registry serves.
package h.q;

import h.c_2;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    private final List<c_2<?>> subscriptions = new ArrayList<>();

    public void a(c_2<?> subscription) {
        subscriptions.add(subscription);
    }
}

// Stand-in for a minified reactive library that no registry serves.
package h;

import java.util.function.Consumer;

public class d_2<T> {
    private final Consumer<c_2<T>> source;

    public d_2(Consumer<c_2<T>> source) {
        this.source = source;
    }

    public d_2<T> a(a_2 transformer) {
        return transformer.a(this);
    }

    public c_2<T> a(c_2<T> subscriber) {
        source.accept(subscriber);
        return subscriber;
    }

    public interface a_2 {
        <T> d_2<T> a(d_2<T> source);
    }
}

// Stand-in for a minified reactive library that no registry serves.
package h;

public abstract class c_2<T> {
    public abstract void a(Throwable e);

    public abstract void a(T t);

    public abstract void a();
}

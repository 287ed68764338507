/*
 * A presenter contract: setView hands the presenter its view, and detachView takes it back.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app;

/**
 * A presenter that talks to its view between setView and detachView.
 */
public interface BasePresenter<V> {
    void setView(V view);

    void detachView();
}

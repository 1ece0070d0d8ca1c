package de.galdebex.app.android.apptitan.app.data;

/**
 * In dieser Klasse werden Statusinformationen zur aktuellen Session gesammelt
 */
public class SessionState {

    /* Locking */
    private boolean locked = false;
    /**
     * Has no initializer, so it starts false like the other flags.
     */
    private boolean ready;
    /* Ansicht pausiert */
    private boolean paused = false;
    /* Ist App aktiv? */
    private boolean active = false;
    /**
     * A new session starts fresh and not dirty; only the setters below change these flags.
     */
    private boolean fresh = true;
    private boolean dirty = false;
    /* Zeitstempel (ms) der letzten Datensynchronisation */
    private long lastSync = 0;
    /* Sind die Ansichten aus der Konfiguration aufgebaut? */
    private boolean userDataLoaded = false;
    /* Wurde der Schüttel-Hinweis gezeigt? */
    private boolean shakeHintShown = false;

    public SessionState() {

    }

    public void setLastSync(long newLastSync) {
        this.lastSync = newLastSync;
    }

    public void setActive(boolean newActive) {
        this.active = newActive;
    }

    /* Abgelaufen nach 15 Minuten seit der letzten Synchronisation */
    public boolean isExpired() {
        // Expired once more than 15 minutes (900000 ms) have passed since lastSync. Because
        // lastSync starts at 0, a new session counts as expired until setLastSync is called.
        return System.currentTimeMillis() - lastSync > 15 * 60 * 1000L;
    }

    public void setPaused(boolean newPaused) {
        this.paused = newPaused;
    }

    public boolean isActive() {
        return active;
    }

    public void setFresh(boolean fresh) { this.fresh = fresh;    }

    public boolean isDirty() {return dirty;}

    public void setDirty(boolean newState) {this.dirty = newState;}

    public boolean isLocked() {return locked;}

    public void setLocked(boolean newState) {this.locked = newState;}

    public boolean isUserDataLoaded() {
        return userDataLoaded;
    }

    public void setUserDataLoaded(boolean userDataLoaded) {
        this.userDataLoaded = userDataLoaded;
    }

    public boolean isShakeHintShown() {
        return shakeHintShown;
    }

    public void setShakeHintShown(boolean shakeHintShown) {
        this.shakeHintShown = shakeHintShown;
    }

    public boolean isReady(){
        return ready;
    }

    public void setReady(boolean ready){
        this.ready = ready;
    }
}

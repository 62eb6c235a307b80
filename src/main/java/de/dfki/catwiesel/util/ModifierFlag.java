package de.dfki.catwiesel.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reentrant flag that lets only one thread at a time hold modification rights.
 */
public class ModifierFlag {
    /**
     * The thread currently holding the flag.<br>
     * Needs to be set to <code>null</code> if no thread is currently
     * modifying this instance.
     */
    protected Thread m_modifierFlag = null;
    /**
     * Used to allow same thread obtaining flag several times, then first having
     * to free it this number of times
     */
    protected int m_modifierCount = 0;
    /**
     * Logger for this class, hidden.
     */
    private static Logger m_logger = Logger.getLogger(ModifierFlag.class.getName());

    /**
     * @return logger for all modifier flag routines
     */
    public static Logger getLogger() {
        return m_logger;
    }

    /**
     * Requires thread to wait until modifier flag is freed. Returns instantly
     * if the modifier flag is free or already held by the calling thread, in
     * which case its count is increased.
     * 
     * @see #freeModifierFlag()
     */
    public synchronized void getModifierFlag() {
        // wait releases this monitor so the owner can enter freeModifierFlag. The loop rechecks
        // because wakeups may be spurious or lose the race to another thread. A waiting thread
        // keeps waiting when interrupted; its interrupt status is restored once it holds the flag.
        boolean interrupted = false;
        while (!tryGetModifierFlag()) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (getLogger().isLoggable(Level.FINEST)) {
            getLogger().finest( "modifier flag was returned to thread " + Thread.currentThread() + " (count is "
                    + m_modifierCount + ")" );
        }
    }

    /**
     * Requires to get the modifier flag. Returns instantly with true if
     * modifier flag has been transferred or false if it was held by someone
     * else. If the calling thread already holds it, its count is increased.<br>
     * May still deadlock if getting multiple modifier flags wrong, see
     * {@link #getModifierFlag()}.
     * 
     * @see #freeModifierFlag()
     */
    public synchronized boolean tryGetModifierFlag() {
        // Called from getModifierFlag while the monitor is already held; Java monitors are
        // reentrant, so this does not block.
        if (m_modifierFlag == null) {
            m_modifierFlag = Thread.currentThread();
            m_modifierCount = 1;
            return true;
        } else {
            if (m_modifierFlag == Thread.currentThread()) {
                m_modifierCount++;
                return true;
            } else {
                // unable to get flag
                return false;
            }
        }
    }

    /**
     * Has to be called if the calling thread is done modifying.<br>
     * Does not free modifier flag if the calling thread is not the thread that
     * holds the modifier flag.
     * 
     * @see #getModifierFlag()
     * @see #tryGetModifierFlag()
     */
    public synchronized void freeModifierFlag() {
        // Calls from threads that do not own the flag are ignored without error, so they can never
        // release another thread's hold.
        if (getModifierFlagOwner() == Thread.currentThread()) {
            m_modifierCount--;
            if (getLogger().isLoggable(Level.FINEST)) {
                getLogger().finest( "modifier flag was freed by thread " + Thread.currentThread() + " (count is now "
                        + m_modifierCount + ")" );
            }
            // Released only when the count returns to zero; every successful get needs exactly one
            // matching free.
            if (m_modifierCount == 0) {
                m_modifierFlag = null;
                // notify wakes one waiter, which is enough since only one thread can take the
                // flag.
                notify();
            }
        }
    }

    /**
     * @return the thread that currently holds the modifier flag.
     */
    public synchronized Thread getModifierFlagOwner() {
        return m_modifierFlag;
    }
}

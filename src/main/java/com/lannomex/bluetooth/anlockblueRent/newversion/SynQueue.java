/*
 * First-in, first-out list of SynCommand: offer appends at the tail, and poll removes from the
 * head.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import java.util.LinkedList;

/**
 * @explain: 同步队列命令，同步数据前，准备好同步队列，然后执行该队列内容就OK
 */

public class SynQueue {
    public LinkedList<SynCommand> qlist = new LinkedList<>();

    public void offer(SynCommand o) {
        qlist.addLast(o);
    }

    /**
     * Throws NoSuchElementException when the queue is empty, as getlast does, so check isEmpty
     * first.
     */
    public SynCommand poll() {
        return qlist.removeFirst();
    }

    public SynCommand getlast() {
        return qlist.getLast();
    }

    public boolean isEmpty() {
        return qlist.isEmpty();
    }

    public void clear() {
        qlist.clear();
    }
}

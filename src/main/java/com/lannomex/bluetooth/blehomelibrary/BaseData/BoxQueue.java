package com.lannomex.bluetooth.blehomelibrary.BaseData;

import java.util.LinkedList;

/**
 * A FIFO of BoxSendFrame on a LinkedList, with no locking.
 */
public class BoxQueue {

    private LinkedList<BoxSendFrame> qlist = new LinkedList<BoxSendFrame>();
    public String queuename="";
    public void offer(BoxSendFrame o) {
        //add to queue tail
        qlist.addLast(o);
    }
    /**
     * Throws NoSuchElementException when the queue is empty, so check isEmpty first.
     */
    public BoxSendFrame poll() {
        //get first in queue and delete
        return qlist.removeFirst();
    }
    /**
     * Also throws NoSuchElementException when the queue is empty.
     */
    public BoxSendFrame getlast() {
        //get last in queue.
        return qlist.getLast();
    }
    public boolean isEmpty(){
        return qlist.isEmpty();
    }

    public void clear(){
        qlist.clear();
    }
}

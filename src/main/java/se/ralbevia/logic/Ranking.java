/*
 * Pairs an int value with a long frequency, and sorts so that higher frequencies come first.
 */
package se.ralbevia.logic;

    public class Ranking implements Comparable {
        private int _value;
        private long _frequency;

        public Ranking (int instanceNum, long instanceFrequency) {
            _value     = instanceNum;
            _frequency = instanceFrequency;
        } // CTOR

        /**
         * Returns -1 when this frequency is larger, so frequencies 9 and 4 sort 9 first. Equal
         * frequencies give 0, and a non-Ranking argument throws ClassCastException.
         */
        public int compareTo (Object o) {
            Ranking c = (Ranking) o;
            if(c.getFrequency() < _frequency) {
                return -1;
            } else if (c.getFrequency() == _frequency) {
                return 0;
            } else {
                return 1;
            }
        } // compareTo

        public int getValue     () { return _value;     } // getValue
        public long getFrequency() { return _frequency; } // getFrequency
    } // class Ranking

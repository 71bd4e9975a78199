package com.lanrenor.server.substitution;

import com.lanrenor.server.session.ControllerData;

import java.util.List;

/**
 * Answers the caller activity questions from a call's element and exit state histories. The
 * n-th entry counts from 1, the first element of the call.
 */
public class SessionAPIFacade {
    private final ControllerData cd;

    /**
     * @param cd the call asked about
     */
    public SessionAPIFacade(ControllerData cd) {
        this.cd = cd;
    }

    /**
     * @param n the position in the element history, from 1
     * @return the name of the n-th element visited, or null when there is none
     */
    public Object getNthElement(Integer n) {
        return nth(cd.getElementHistory(), n);
    }

    /**
     * @param n the position in the exit state history, from 1
     * @return the n-th exit state, or null when there is none
     */
    public Object getNthExitState(Integer n) {
        return nth(cd.getExitStateHistory(), n);
    }

    /**
     * @param element an element name
     * @return how many times the call visited the element
     */
    public int getNumTimesElement(String element) {
        int count = 0;
        for (Object visited : cd.getElementHistory()) {
            if (element.equals(visited)) {
                count++;
            }
        }
        return count;
    }

    /**
     * @param element an element name
     * @param exitState an exit state name
     * @return how many times the element was left with that exit state
     */
    public int getNumTimesElementWithExitState(String element, String exitState) {
        List<?> elements = cd.getElementHistory();
        List<?> exitStates = cd.getExitStateHistory();
        int size = Math.min(elements.size(), exitStates.size());
        int count = 0;
        for (int i = 0; i < size; i++) {
            if (element.equals(elements.get(i)) && exitState.equals(exitStates.get(i))) {
                count++;
            }
        }
        return count;
    }

    private static Object nth(List<?> history, Integer n) {
        if (n == null || n.intValue() < 1 || n.intValue() > history.size()) {
            return null;
        }
        return history.get(n.intValue() - 1);
    }
}

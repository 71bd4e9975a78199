/*
 * Resolves a value from the call history for a substitution tag. init reads the first child
 * element of the given DOM element, uses its tag name as the activity type, and stores the n,
 * element and exit_state attributes that type needs. invoke then picks a SessionAPIFacade query by
 * that stored type, so init must succeed before invoke or getDescription is called. The getCurrent
 * accessors expose the parsed state, and getDescription renders it as readable text.
 */
package com.lanrenor.server.substitution;

import com.lanrenor.core.xml.XmlAccessUtil;
import com.lanrenor.server.LanrenorException;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
   Substitutes values for the call history.
*/

public class CallerActivitySubstituteMethod implements SubstituteMethod {
    public static final String CALLER_ACTIVITY = "caller_activity";
    
    private static final String N = "n";

    private static final String ENTITY = "element";

    private static final String EXIT_STATE = "exit_state";
    
    private static final String NTH_ENTITY = "nth_element";

    private static final String NTH_EXIT_STATE = "nth_exit_state";
    
    private static final String TIMES_ENTVIS = "times_elemvis";

    private static final String TIMES_ENTVIS_EXIT = "times_elemvis_exit";
    
    private static final String NO_SUCH_CALLER_ACTIVITY = 
        "Invalid caller activity specified. Please double check the type attribute and see the documentation";
    
    private static final String N_MISSING = 
        "n must be specified for call activity.";

    private static final String EXIT_STATE_MISSING =
        "Exit state is missing in call activity substitution.";
    
    private static final String ENTITY_MISSING =
        "Element is missing in call activity substitution.";
    
    private static final String IMPROPER_INIT = 
        "A caller activity substitution was improperly initialized. ";

    
    /**
     * Tag name of the chosen activity, or null until init accepts one; invoke and getDescription
     * dispatch on it.
     */
    private String type;
    
    /**
     * Call-history index parsed from the n attribute; required only by the nth_element and
     * nth_exit_state types.
     */
    private Integer n;

    private String entity;

    private String exitState;
    

    public CallerActivitySubstituteMethod() {
    }
    
    /**
       @return the name of the entity labelling this class.
    */
    public String getTagName() {
        return CALLER_ACTIVITY;
    }
    
    /**
       Initializes this caller activity substitution.

       @param e DOM element.

       @exception LanrenorException if this substitution object
                                  is improperly initialized.
    */
    public void init(Element e) throws LanrenorException {
        // Clears earlier results first, so re-initializing one instance never keeps a value from a
        // previous element.
        type = null;
        n = null;
        entity = null;
        exitState = null;

        ArrayList clist = XmlAccessUtil.getAllElementChildTags(e);
            
        Element ca = null;
        if (clist.size() > 0) {            
            // Only the first child element is read; any later siblings are ignored.
            ca = (Element) clist.get(0);
            String name = ca.getTagName();
        
            if (NTH_ENTITY.equals(name) || 
                NTH_EXIT_STATE.equals(name) ||
                TIMES_ENTVIS.equals(name) || 
                TIMES_ENTVIS_EXIT.equals(name)) {
                this.type = name;
            }
            else {
                throw new LanrenorException(NO_SUCH_CALLER_ACTIVITY);
            }    
        
            // grab n
            String nStr = ca.getAttribute(N);
            // DOM getAttribute returns an empty string for a missing attribute, so empty counts as
            // absent and leaves n null.
            if (nStr != null && !nStr.equals("")) {
                try {
                    this.n = new Integer(nStr);
                }
                catch (NumberFormatException nfe) {
                    // A value such as "abc" fails Integer parsing, and the error is rethrown with
                    // the bad text and its cause attached.
                    throw new LanrenorException(IMPROPER_INIT + "n is not an integer: " + nStr, nfe);
                }
            }
        
            // For nth_element, n="3" gives type nth_element and n=3, and invoke later returns
            // getNthElement(3). Without n, init fails here.
            if (NTH_ENTITY.equals(name) && n == null) {
                throw new LanrenorException(N_MISSING);
            }
        
            if (NTH_EXIT_STATE.equals(name) && n == null) {
                throw new LanrenorException(N_MISSING);
            }
        
            // A missing element attribute arrives as "" rather than null, so the check is against
            // the empty string.
            if (TIMES_ENTVIS.equals(name)) {
                this.entity = ca.getAttribute(ENTITY);
                if (entity.equals("")) {
                    throw new LanrenorException(ENTITY_MISSING);
                }
            }
        
            // Both the element and the exit state must be present; element is checked first, so an
            // element missing both reports ENTITY_MISSING.
            if (TIMES_ENTVIS_EXIT.equals(name)) {
                this.exitState = ca.getAttribute(EXIT_STATE);
                this.entity = ca.getAttribute(ENTITY);
                if (entity.equals("")) {
                    throw new LanrenorException(ENTITY_MISSING);
                }
                if (exitState.equals("")) {
                    throw new LanrenorException(EXIT_STATE_MISSING);
                }
            }
        }
        else {
            // An element with no child elements has no activity type, so initialization cannot
            // continue.
            throw new LanrenorException("A caller activity substitution was " +
                                      "improperly initialized.  " +
                                      "Type of data must be specified");
        }
    }   

    /**
       Returns the object reference for the specific
       call history element in question.

       @param eaf facade to entity manager.
       @param uaf facade to user manager.

       @return a text representation of the call history element.

       @exception LanrenorException if this substitution object
                                  is improperly initialized.
    */
    public Object invoke(SessionAPIFacade eaf, 
                         UserAPIFacade uaf,
                         CalendarFacade cf) throws LanrenorException {
        // type stays null if init was never called or failed at the type check; the null checks
        // below catch partial states, such as init throwing N_MISSING after the type was already
        // set.
        if (type == null) {
            throw new LanrenorException(IMPROPER_INIT + " : " +
                                      NO_SUCH_CALLER_ACTIVITY);     
        }
        else if (NTH_ENTITY.equals(type)) {
            if (this.n == null) {
                throw new LanrenorException(IMPROPER_INIT + " : " + N_MISSING);
            }
            return eaf.getNthElement(this.n);
        }
        else if (NTH_EXIT_STATE.equals(type)) {
            if (this.n == null) {
                throw new LanrenorException(IMPROPER_INIT + " : " + N_MISSING);
            }
            return eaf.getNthExitState(this.n);
        }
        else if (TIMES_ENTVIS.equals(type)) {
            if (this.entity == null) {
                throw new LanrenorException(IMPROPER_INIT + " : " + ENTITY_MISSING);
            }
            // The int count is boxed so it can be returned through the Object result.
            return new Integer(eaf.getNumTimesElement(this.entity));
        }
        else if (TIMES_ENTVIS_EXIT.equals(type)) {
            if (this.entity == null) {
                throw new LanrenorException(IMPROPER_INIT + " : " + ENTITY_MISSING);
            }
            else if (this.exitState == null) {
                throw new LanrenorException(IMPROPER_INIT + " : " + EXIT_STATE_MISSING);
            }

            return new Integer(eaf.getNumTimesElementWithExitState(this.entity,
                                                                   this.exitState));
        }
        else {
            throw new LanrenorException(IMPROPER_INIT + " : " +
                                      NO_SUCH_CALLER_ACTIVITY);
        }
    }
    
    /**
       @return the type of activity for this substitution.
    */
    public String getCurrentType() {
        return this.type;
    }
    
    /**
       @return the value of the instance (if any) for this substitution.
    */
    public Integer getCurrentN() {
        return this.n;
    }
    
    /**
       @return the current element name associated with this substitution (if any).
    */
    public String getCurrentElement() {
        return this.entity;
    }
    
    /**
       @return the current exit state name associated with this substitution (if any).
    */
    public String getCurrentExitState() {
        return this.exitState;
    }
    
    /**
       @return a description for this substitution.
    */
    public String getDescription() {
        // Types other than the first three fall through to the element-and-exit-state wording.
        if (this.type.equals(NTH_ENTITY)) {
            return "the name of the element with the index of \"" + n + 
                "\" in the call history";
        }
        else if (this.type.equals(NTH_EXIT_STATE)) {
            return "the name of the exit state with the index of \"" + n + 
                "\" in the call history";
        }
        else if (this.type.equals(TIMES_ENTVIS)) {
            return "the number of times the element named " 
                + "\"" + entity + "\"" + " was visited";
        }
        else {
            return "the number of times the element named " 
                + "\"" + entity + "\"" + " encountered the exit state " 
                + "\"" + exitState + "\"";
        }
    }
}

package com.lanrenor.server.substitution;

import com.lanrenor.server.LanrenorException;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * A kind of substitute a document can define, e.g. <code>&lt;caller_activity&gt;</code>. The tag
 * inside a <code>&lt;substitute&gt;</code> definition names the method; the method is initialised
 * with that tag and gives the value each time the substitute is evaluated. It is kept in a
 * serializable SubstitutionConfig.
 */
public interface SubstituteMethod extends Serializable {

    /**
     * @return the name of the tag that defines a substitute of this kind
     */
    String getTagName();

    /**
     * Initialises the method from its definition.
     *
     * @param e the defining element (the tag named by {@link #getTagName()})
     * @throws LanrenorException when the definition is in error
     */
    void init(Element e) throws LanrenorException;

    /**
     * Computes the value for the current call.
     *
     * @param s the call's history
     * @param u the user management access
     * @param c the calendar access
     * @return the value
     * @throws LanrenorException when the value cannot be computed
     */
    Object invoke(SessionAPIFacade s, UserAPIFacade u, CalendarFacade c) throws LanrenorException;
}

package com.teldatec.ui.validation;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Document listener that runs one action on every insert, remove or attribute change.
 */
public class SimpleDocumentListener implements DocumentListener {

    private final Runnable onChange;

    public SimpleDocumentListener(Runnable onChange) {
        this.onChange = onChange;
    }

    /**
     * setText on a text field can fire a remove and then an insert, so the action may run twice
     * for one change.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        onChange.run();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        onChange.run();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        onChange.run();
    }
}

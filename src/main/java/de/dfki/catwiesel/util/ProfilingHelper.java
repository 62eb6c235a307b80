/*
 * Small Swing window that lets a user pause a profiling run, trigger garbage collection and set a
 * step interval. Profiled code calls isPointOfInterestReached with a growing counter. When that
 * returns true, waitForUserOkay shows the window and blocks the caller until the Continue button
 * hides it again. An interval typed into the text field takes effect only after Set profiling
 * interval is pressed.
 */
package de.dfki.catwiesel.util;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class ProfilingHelper extends JFrame implements ActionListener {
	
	private static final long serialVersionUID = -3100420452165822761L;
	
	/**
	 * -1 means inactive: isPointOfInterestReached fires only while this is above zero.
	 */
	private int m_intervalValue = -1;
	/**
	 * Counter value at which the last point of interest fired; the next one is due at this value
	 * plus the interval.
	 */
	private int m_lastPointOfInterest = 0;
	
	private JTextField m_interval;
	
	private static final String START_GARBAGE_COLLECTION = "Start garbage collection";
	private static final String CONTINUE = "Continue";
	private static final String SET_PROFILING_INTERVAL = "Set profiling interval";
	
	public static final String PROFILING_PROPERTY = ProfilingHelper.class.getName() + ".profilingFlag";	

	public ProfilingHelper(String title) {
		super(title);
		init();
	}
	
	public static void main(String[] args) {
		ProfilingHelper profilingDialog = new ProfilingHelper("Profiling");
		
		profilingDialog.setVisible(true);
	}
	
	private void init() {
		// create texts
		m_interval = new JTextField("");
		// create buttons
		JButton buttonGarbageCollection = new JButton(START_GARBAGE_COLLECTION);
		buttonGarbageCollection.addActionListener(this);
		JButton buttonSetProfilingInterval = new JButton(SET_PROFILING_INTERVAL);
		buttonSetProfilingInterval.addActionListener(this);
		JButton buttonContinue = new JButton(CONTINUE);
		buttonContinue.addActionListener(this);
		// layout sizes
		double[][] size = { { TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED }, { 30.0, 30.0, 30.0 } };
		// put buttons into gui
		setLayout(new TableLayout(size));
		// TableLayout constraints are "column, row": the buttons sit in the bottom row, and the
		// text field spans columns 1 to 2 of the top row.
		add(buttonGarbageCollection, "0, 2"); //$NON-NLS-1$
		add(buttonSetProfilingInterval, "1, 2"); //$NON-NLS-1$
		add(buttonContinue, "2, 2"); //$NON-NLS-1$
		// add interval label
		Border raisedBevelBorder = BorderFactory.createRaisedBevelBorder();
		JLabel intervalLabel = new JLabel(" Interval:");
		intervalLabel.setBorder(raisedBevelBorder);
		add(intervalLabel, "0, 0"); //$NON-NLS-1$
		add(m_interval, "1, 0, 2, 0"); //$NON-NLS-1$
		// setup gui
		int width = 400;
		int height = 140;
		setSize(width, height);
		// The window stays hidden until waitForUserOkay or main shows it.
		setVisible(false);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() instanceof JButton) {
				if (e.getActionCommand().equals(START_GARBAGE_COLLECTION)) {
						System.gc();
				} else if (e.getActionCommand().equals(SET_PROFILING_INTERVAL)) {
					setIntervalValue(m_interval.getText());
				} else if (e.getActionCommand().equals(CONTINUE)) {
					setVisible(false);
				}
			}
		} catch (InvalidUserInput invalidUserInput) {
			// Ignore interval setting
		}
		// Printed for every action, including ones that matched no command.
		System.err.println( "Got event: " + e.getActionCommand() + " (" + e.getSource() + ")" );
	}
	
	/** Set the interval between points of interest; values of zero or less deactivate it
	 * @param interval
	 * @throws InvalidUserInput 
	 */
	public void setIntervalValue(String interval) throws InvalidUserInput {
		interval = interval.trim();
		try {
			// The field is assigned before the check, so zero or negative input switches interval
			// checking off.
			m_intervalValue = Integer.parseInt( interval );
			
			if ( m_intervalValue <= 0 ) {
				giveUserMessage( "Note: Given value did deactivate interval functionality" );
			}
		} catch ( NumberFormatException e ) {
			// On unparsable input the field is not assigned, so the previous interval stays in
			// force.
			giveUserMessage( "Please specify valid interval. Given was '" + interval + "'" );
		}
	}
	
	public boolean isPointOfInterestReached( int compareValue ) {
		boolean toReturn;
		
		toReturn = false;
		// Example: with interval 100 and last point 0, a call with 50 returns false, while 120
		// returns true and moves the last point to 120, so the next call fires only at 220 or
		// more.
		if ( ( m_intervalValue > 0 ) && ( compareValue >= ( m_lastPointOfInterest + m_intervalValue ) ) ) {
			// reset counter
			m_lastPointOfInterest = compareValue;
			toReturn = true;
		}
		
		return toReturn;
	}
	
	public void waitForUserOkay() {
		setVisible( true );
		
		// Polls once a second until Continue hides the window; an interrupt also ends the wait
		// early.
		while( this.isVisible() ) {
			try {
				Thread.sleep( 1000 );
			} catch ( InterruptedException e) {
				break;
			}
		}
	}
	
	private class InvalidUserInput extends Exception {
		private static final long serialVersionUID = 6353267306290033361L;

		public InvalidUserInput() {
			super();
		}

		public InvalidUserInput(String message, Throwable cause) {
			super(message, cause);
		}

		public InvalidUserInput(String message) {
			super(message);
		}

		public InvalidUserInput(Throwable cause) {
			super(cause);
		}
		
	}

	private void giveUserMessage( String message ) {
		// The dialog is modal and blocks until the user closes it.
		JOptionPane.showMessageDialog( this, message );
	}

	
}

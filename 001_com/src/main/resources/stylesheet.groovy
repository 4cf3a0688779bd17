// Look of the client's screens. Rules: selectors { property: value; }. A selector is a Swing class's
// simple name (it also styles subclasses) or #name for a named component. Properties: font
// (name-style-size), foreground and background (#rrggbb). Colours and fonts set in code are kept.
JPanel, JCheckBox, JRadioButton { background: #ffffff; }
JLabel { foreground: #1e2a36; }
JTextField, JComboBox { font: Dialog-PLAIN-12; }
JTable { font: Dialog-PLAIN-12; }
#codingChargesTable, #notesTable, #historyTable { foreground: #16324f; }

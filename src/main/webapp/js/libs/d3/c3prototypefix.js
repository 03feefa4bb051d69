/*
 * Loaded before Prototype for the chart libraries (d3, c3: chartSupport=true). d3 3.5.17 and
 * c3 0.4.24 call none of what Prototype 1.7.3 changes (Array.from, toJSON), so nothing needs
 * putting back.
 */

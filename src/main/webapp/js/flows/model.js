/*
 * The flow a raw-embedded form belongs to: its steps come from the program, page by page
 * (flows/flows.js shows the next one), so nothing of the flow is kept here.
 */
obvefen.flows.model = obvefen.flows.model || {};

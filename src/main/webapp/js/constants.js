/* What the embed scripts look for and say. */
obvefen.constants = {
  /** The address of a raw embed: the form's address and the query. */
  RAW_EMBED: /^(.*\/form\/[^\/?#]+)\/embed\/raw\/?(?:\?([^#]*))?$/,
  /** The class of the element a raw-embedded form is shown in. */
  FORM_CLASS: 'obvefen-raw-form',
  /** Parameters of the form's own address that are not carried on to its requests. */
  DROPPED: /^(formAction|cname|actionType|_method|embed)=/,
  INVALID: 'Fill in the required fields and correct the values marked before submitting.',
  SUBMITTING: 'Submitting...',
  SAVING: 'Saving...',
  SAVED: 'The form has been saved; it is among your saved tasks.',
  SUBMITTED: 'The form has been submitted.'
};

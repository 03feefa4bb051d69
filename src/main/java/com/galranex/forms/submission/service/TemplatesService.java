/*
 * Reads and writes form and control templates through one JPA EntityManager, mostly as HQL queries
 * scoped to a tenant, with optional paging. Many listing methods bind named parameters and then
 * pass the query to setPagination. The free-text search path runs from getFormTemplatesByTag,
 * getControlTemplatesByTag and the count variant into getTemplatesByTagQuery. That method turns an
 * array of prefixed terms into where clauses and an order-by list, then binds each term as
 * parameter "tag<index>" using the value from getTermValue. The tally and listing methods group by
 * the joined tag, feature or category, which removes duplicates and sorts by it.
 */
package com.galranex.forms.submission.service;

import com.galranex.forms.template.instance.ControlTemplate;
import com.galranex.forms.template.instance.FormTemplate;
import com.galranex.forms.template.instance.Template;
import com.galranex.util.FN;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.eclipse.emf.ecore.EObject;

public class TemplatesService {

	@PersistenceContext
	private EntityManager entityManager;
	
	/**
	 * Leaves the entity manager for container injection; while it is null, setShowInWizard and
	 * update return without doing anything.
	 */
	public TemplatesService(){
		
	}
	
	public TemplatesService(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public EntityManager getEntityManager() {
		return this.entityManager;
	}
	
	/**
	 * persist makes the new template managed; the row is written when the context flushes or the
	 * transaction commits.
	 */
	public void save(Template t){
		getEntityManager().persist(t);
	}
	
	/**
	 * A bulk HQL update goes straight to the database and skips the persistence context, so
	 * FormTemplate instances already loaded keep the old showInWizard value until they are
	 * refreshed. JPA requires an active transaction for executeUpdate.
	 */
	public void setShowInWizard(String templateId, boolean showInWizard){
		EntityManager em = getEntityManager();
		if (em == null) {
			return;
		}
		String queryStr = "update FormTemplate set showInWizard = :showInWizard where id = :id";
		Query query = em.createQuery(queryStr);
		
		query.setParameter("showInWizard", showInWizard);
		query.setParameter("id", templateId);
		query.executeUpdate();

	}

	
	/**
	 * merge copies the state of t onto a managed instance and discards the returned copy, so t
	 * itself stays detached.
	 */
	public void update(Template t) {
		EntityManager em = getEntityManager();
		if (em != null) {
			em.merge(t);
		} 
	}
	
	/**
	 * JPA remove accepts only a managed instance; a detached template makes it throw
	 * IllegalArgumentException.
	 */
	public void remove(Template t) {
		EntityManager em = getEntityManager();
		em.remove(t);
	}
	
	/**
	 * Returns the first match, or null when the id matches nothing.
	 */
	public FormTemplate getFormTemplateById(String id) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery("from FormTemplate s where s.id = :id");
		query.setParameter("id", id);

		List<FormTemplate> result = query.getResultList();
		if (result != null && result.size() > 0) {
			return result.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Same lookup as getFormTemplateById, but against ControlTemplate.
	 */
	public ControlTemplate getControlTemplateById(String id) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery("from ControlTemplate s where s.id = :id");
		query.setParameter("id", id);

		List<ControlTemplate> result = query.getResultList();
		if (result != null && result.size() > 0) {
			return result.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Unlike the two lookups above, getSingleResult throws NoResultException when no row matches
	 * and NonUniqueResultException when several do.
	 */
	public Template getTemplateById(String id) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery("from Template s where s.id = :id");
		query.setParameter("id", id);

		return (Template) query.getSingleResult();
	}

	/**
	 * ids is spliced verbatim into the in list, so the caller must pass a ready comma-separated
	 * list of id literals, such as "'a','b'"; the tenant is not filtered.
	 */
	public List<ControlTemplate> getControlTemplatesByIds(String ids) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery("from ControlTemplate s where s.id in (" + ids + ")");

		return query.getResultList();
	}

	/**
	 * Matches the creator and tenant exactly; with no order by, the rows on a given page come in
	 * database order.
	 */
	public List<EObject> getFormTemplatesByCreator(String creator, String tenantId, Integer start, Integer limit) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery("from FormTemplate s where s.creator = :creator and s.tenantId = :tenantId");
		query.setParameter("creator", creator);
		query.setParameter("tenantId", tenantId);

		setPagination(query, start, limit);
		
		return query.getResultList();
	}
	
	public List<EObject> getWizardFormTemplates(String tenantId, Integer start, Integer limit) {
		EntityManager em = getEntityManager();
		// Only templates flagged through setShowInWizard with true are returned.
		Query query = em.createQuery("from FormTemplate s where s.showInWizard = true and s.tenantId = :tenantId");
		query.setParameter("tenantId", tenantId);

		setPagination(query, start, limit);
		
		return query.getResultList();
	}
	
	public List<EObject> getFormTemplatesByCategory(String category, String tenantId, Integer start, Integer limit) {
		EntityManager em = getEntityManager();
		// ":category in elements(categories)" keeps templates whose categories collection holds
		// the value exactly, case included.
		Query query = em.createQuery("from FormTemplate where tenantId = :tenantId and :category in elements(categories)");
		query.setParameter("category", category);
		query.setParameter("tenantId", tenantId);

		setPagination(query, start, limit);
		
		return query.getResultList();
	}
	
	public List<EObject> getControlTemplatesByCategory(String category, String tenantId, Integer start, Integer limit) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery("from ControlTemplate where tenantId = :tenantId and :category in elements(categories)");
		query.setParameter("category", category);
		query.setParameter("tenantId", tenantId);
		
		setPagination(query, start, limit);

		return query.getResultList();
	}
	
	public List<EObject> getFormTemplatesByCreatorAndCategory(String creator, String category, String tenantId, Integer start, Integer limit) {
		Query query = null;
		// A null or empty category falls back to the creator-only query; the feature and tag
		// variants below follow the same pattern.
		if (category == null || category.length() == 0) {
			return getFormTemplatesByCreator(creator, tenantId, start, limit);
		}
		EntityManager em = getEntityManager();
		query = em.createQuery("from FormTemplate s where s.creator = :creator and s.tenantId = :tenantId and :category in elements(categories)");
		query.setParameter("creator", creator);
		query.setParameter("category", category);
		query.setParameter("tenantId", tenantId);
		setPagination(query, start, limit);

		return query.getResultList();
	}
	
	public List<EObject> getFormTemplatesByCreatorAndFeature(String creator, String feature, String tenantId, Integer start, Integer limit) {
		Query query = null;
		if (feature == null || feature.length() == 0) {
			return getFormTemplatesByCreator(creator, tenantId, start, limit);
		}
		EntityManager em = getEntityManager();
		// elements(features) tests whether the features collection contains the value.
		query = em.createQuery("from FormTemplate s where s.creator = :creator and s.tenantId = :tenantId and :feature in elements(features)");
		query.setParameter("creator", creator);
		query.setParameter("feature", feature);
		query.setParameter("tenantId", tenantId);
		setPagination(query, start, limit);

		return query.getResultList();
	}
	
	public List<EObject> getFormTemplatesByCreatorAndTag(String creator, String tag, String tenantId, Integer start, Integer limit) {
		Query query = null;
		if (tag == null || tag.length() == 0) {
			return getFormTemplatesByCreator(creator, tenantId, start, limit);
		}
		EntityManager em = getEntityManager();
		query = em.createQuery("from FormTemplate s where s.creator = :creator and s.tenantId = :tenantId and :tag in elements(tags)");
		query.setParameter("creator", creator);
		query.setParameter("tag", tag);
		query.setParameter("tenantId", tenantId);
		setPagination(query, start, limit);

		return query.getResultList();
	}
	
	/**
	 * The "tag:" prefix routes the value to the exact tag filter: "invoice" becomes "tag:invoice",
	 * is bound as "INVOICE" and is compared with "=" against upper(tag). An empty tag gives plain
	 * "tag:", which isTerm rejects, so it is searched as free text "TAG:".
	 */
	public List<EObject> getFormTemplatesByTag(String tag, String tenantId, Integer start, Integer limit) {
		return getTemplatesByTag("FormTemplate", new String[] {"tag:"+tag}, tenantId, false, start, limit);
	}
	
	/**
	 * Appends "upper(left) [not ]like|= right"; e.g. like(sb, "ct.name", ":tag0", true, true)
	 * appends "upper(ct.name) not like :tag0". Only the left side is upper-cased here, and
	 * getTermValue upper-cases the bound value, which makes the match case-insensitive.
	 */
	public static StringBuilder like(StringBuilder builder, String left, String right, boolean not, boolean open) {
		return builder.append("upper(").append(left).append(") ").append(not ? "not " : "").append((open ? "like " : "= ")).append(right);
	}
	
	public List<EObject> getControlTemplatesByTag(String[] tags, String tenantId, boolean open, Integer start, Integer limit) {
		return getTemplatesByTag("ControlTemplate", tags, tenantId, open, start, limit);
	}
	
	/**
	 * start and limit are passed along, but getTemplatesByTagQuery never pages a count query.
	 */
	public long getControlTemplatesByTagCount(String[] tags, String tenantId, boolean open, Integer start, Integer limit) {
		return getTemplatesByTagCount("ControlTemplate", tags, tenantId, open, start, limit);
	}
	
	@SuppressWarnings("unchecked")
	private List<EObject> getTemplatesByTag(String entity, String[] tags, String tenantId, boolean open, Integer start, Integer limit) {
		return getTemplatesByTagQuery(false, entity, tags, tenantId, open, start, limit).getResultList();
	}
	
	private long getTemplatesByTagCount(String entity, String[] tags, String tenantId, boolean open, Integer start, Integer limit) {
		Query query = getTemplatesByTagQuery(true, entity, tags, tenantId, open, start, limit);
		// The count query groups by tenantId, so a match yields a single row and no match yields
		// none, hence the 0 fallback.
		List<Long> result = (List<Long>) query.getResultList();
		return result != null && result.size() != 0 ? result.get(0) : 0;
	}
	
	/**
	 * A leading '!' negates a term; null or empty text never counts as negated.
	 */
	private boolean isNot(String term) {
		return term != null && term.length() > 0 && term.charAt(0) == '!';
	}
	
	/**
	 * Strips the '!' and then requires the prefix plus at least one more character, so "name:"
	 * alone is not a name term while "!name:abc" is.
	 */
	private boolean isTerm(String text, String term) {
		if (isNot(text)) {
			text = text.substring(1);
		}
		return text != null && text.startsWith(term) && text.length() > term.length();
	}

	/**
	 * Strips an optional '!' and the prefix, upper-cases the rest and wraps it in '%' when open,
	 * e.g. ("!descr:tax", "descr:", true) gives "%TAX%". A null prefix keeps the whole term; a
	 * prefix that does not match yields null, and the caller then binds nothing.
	 */
	private String getTermValue(String term, String prefix, boolean open) {
		if (term == null || term.length() == 0) {
			return null;
		}
		if (prefix == null) {
			prefix = "";
		}
		String tagPrefix = open ? "%" : "";
		String tagSuffix = open ? "%" : "";
		
		if (term.charAt(0) == '!') {
			term = term.substring(1);
		}
		if (term.startsWith(prefix)) {
			return tagPrefix + term.substring(prefix.length()).toUpperCase() + tagSuffix;
		} else {
			return null;
		}
	}

	// Builds a search query from terms such as "name:", "descr:", "author:", "type:", "tag:", "cat:"
	// or free text; a leading '!' negates a term. Each term is bound as parameter "tag<index>".
	private Query getTemplatesByTagQuery(boolean count, String entity, String[] tags, String tenantId, boolean open, Integer start, Integer limit) {
		// Order-by expressions are kept in first-seen order, and each contains check stops
		// duplicates.
		List<String> orderCols = new ArrayList<String>();
		
		EntityManager em = getEntityManager();
		String select = "ct";
		// Count mode selects count(ct), later groups by tenant and skips ordering and paging.
		if (count) {
			select = "count(ct)";
		}
		StringBuilder queryStr = new StringBuilder("select ").append(select).append(" from " + entity + " ct where ct.tenantId = :tenantId");
		if (tags != null) {
			// First pass over the terms. Each term's parameter index is its array position, so
			// skipped empty entries leave gaps: {"", "name:x"} uses only :tag1. tag: and cat:
			// terms are deferred to the two passes below, so all tag filters follow the other
			// clauses whatever the input order.
			for (int i = 0; i < tags.length; i++) {
				String tag = tags[i];
				if (tag == null || tag.length() == 0) {
					continue;
				}
				String paramName = ":tag" + i;
				
				// name: and descr: always use like, and getTermValue always wraps their values in
				// '%', whatever the open flag says.
				if (isTerm(tag, "name:")) {
					queryStr.append(" and (");
					like(queryStr, "ct.name", paramName, isNot(tag), true);
					if (!orderCols.contains("upper(ct.name)")) {
						orderCols.add("upper(ct.name)");
					}
					queryStr.append(")");
				} else if (isTerm(tag, "tag:") || isTerm(tag, "cat:")) {
					continue;
				} else if (isTerm(tag, "descr:")) {
					queryStr.append(" and (");
					like(queryStr, "ct.description", paramName, isNot(tag), true);
					if (!orderCols.contains("upper(ct.description)")) {
						orderCols.add("upper(ct.description)");
					}
					queryStr.append(")");
				} else if (isTerm(tag, "author:")) {
					queryStr.append(" and (");
					like(queryStr, "ct.creator", paramName, isNot(tag), false);
					if (!orderCols.contains("upper(ct.creator)")) {
						orderCols.add("upper(ct.creator)");
					}
					if (!orderCols.contains("upper(ct.name)")) {
						orderCols.add("upper(ct.name)");
					}
					queryStr.append(")");
				} else if (isTerm(tag, "type:")) {
					queryStr.append(" and (");
					like(queryStr, "ct.displayType", paramName, isNot(tag), false);
					if (!orderCols.contains("ct.displayType")) {
						orderCols.add("ct.displayType");
					}
					queryStr.append(")");
				} else if (tag.length() > 0) {
					// Free text matches name, description, creator, any tag or any category,
					// joined with or. With '!' every part is negated and joined with and, so
					// "!foo" keeps only templates where none of them match. open decides whether
					// the value gets '%' wrappers.
					queryStr.append(" and (");
					like(queryStr, "ct.name", paramName, isNot(tag), open);
					queryStr.append(isNot(tag) ? " and " : " or ");
					like(queryStr, "ct.description", paramName, isNot(tag), open);
					queryStr.append(isNot(tag) ? " and " : " or ");
					like(queryStr, "ct.creator", paramName, isNot(tag), open);
					
					queryStr.append(isNot(tag) ? " and " : " or ");
					// The subquery is tied to the outer row by ct3.id = ct.id. The negation sits
					// on exists, so like inside it is always called without not.
					queryStr.append(isNot(tag) ? "not" : "").append(" exists (select tag from " + entity +" ct3 left join ct3.tags tag where ct3.id = ct.id and ct3.tenantId = :tenantId and ");
					like(queryStr, "tag", paramName, false, open);
					queryStr.append(")");
					
					queryStr.append(isNot(tag) ? " and " : " or ");
					queryStr.append(isNot(tag) ? "not" : "").append(" exists (select cat from " + entity +" ct4 left join ct4.categories cat where ct4.id = ct.id and ct4.tenantId = :tenantId and ");
					like(queryStr, "cat", paramName, false, open);
					queryStr.append(")");
					
					if (!orderCols.contains("upper(ct.name)")) {
						orderCols.add("upper(ct.name)");
					}
					queryStr.append(")");
				}
			}
			// Second pass: every tag: term becomes its own exists clause and all of them must
			// hold, e.g. "tag:a" and "!tag:b" require tag A and forbid tag B.
			StringBuilder tagStr = null;
			for (int i = 0; i < tags.length; i++) {
				String paramName = ":tag" + i;
				
				String tag = tags[i];
				if (tag == null || tag.length() == 0) {
					continue;
				}

				if (isTerm(tag, "tag:")) {
					if (tagStr == null) {
						tagStr = new StringBuilder();
					}
					tagStr.append(" and ").append(isNot(tag) ? "not" : "").append(" exists (select tag from " + entity +" ct2 left join ct2.tags tag where ct2.id = ct.id and ct2.tenantId = :tenantId and ");
					// open false means "=", so tag terms match a whole tag, ignoring case.
					like(tagStr, "tag", paramName, false, false);
					if (!orderCols.contains("upper(ct.name)")) {
						orderCols.add("upper(ct.name)");
					}
					tagStr.append(")");
				}
			}
			if (tagStr != null) {
				queryStr.append(tagStr);
			}

			// Third pass: the same scheme applied to categories; alias ct2 is reused safely
			// because each subquery has its own scope.
			StringBuilder catStr = null;
			for (int i = 0; i < tags.length; i++) {
				String paramName = ":tag" + i;
				
				String cat = tags[i];
				if (cat == null || cat.length() == 0) {
					continue;
				}

				if (isTerm(cat, "cat:")) {
					if (catStr == null) {
						catStr = new StringBuilder();
					}
					catStr.append(" and ").append(isNot(cat) ? "not" : "").append(" exists (select cat from " + entity +" ct2 left join ct2.categories cat where ct2.id = ct.id and ct2.tenantId = :tenantId and ");
					like(catStr, "cat", paramName, false, false);
					if (!orderCols.contains("upper(ct.name)")) {
						orderCols.add("upper(ct.name)");
					}
					catStr.append(")");
				}
			}
			if (catStr != null) {
				queryStr.append(catStr);
			}
			
		} else {
			// Reached only when tags is null; an empty array adds no order at all. The expression
			// packs the date into one number, so a later day sorts first: year Y, month 3, day 5
			// gives Y*1000000+30500. Rows from the same day are not ordered further.
			if (!orderCols.contains("year(ct.createDate)*1000000+month(ct.createDate)*10000+day(ct.createDate)*100 desc")) {
				orderCols.add("year(ct.createDate)*1000000+month(ct.createDate)*10000+day(ct.createDate)*100 desc");
			}
		}
		
		if (count) {
			queryStr.append(" group by ct.tenantId");
		} else if (orderCols.size() > 0) {
			queryStr.append(" order by " + FN.join(orderCols, ","));
		}
		
		// Last pass: bind a value for each term the build passes used. A term matches at most one
		// prefix, so checking the prefixes in a different order here still classifies every entry
		// the same way.
		Query query = em.createQuery(queryStr.toString());
		if (tags != null) {
			for (int i = 0; i < tags.length; i++) {
				String value = tags[i];
				if (value == null || value.length() == 0) {
					continue;
				}

				if (isTerm(value, "name:")) {
					value = getTermValue(value, "name:", true);
				} else if (isTerm(value, "descr:")) {
					value = getTermValue(value, "descr:", true);
				} else if (isTerm(value, "author:")) {
					value = getTermValue(value, "author:", false);
				} else if (isTerm(value, "tag:")) {
					value = getTermValue(value, "tag:", false);
				} else if (isTerm(value, "cat:")) {
					value = getTermValue(value, "cat:", false);
				} else if (isTerm(value, "type:")) {
					value = getTermValue(value, "type:", false);
				} else if (value.length() > 0) {
					value = getTermValue(value, null, open);
				}
				
				// A null value means no placeholder was emitted for this index, so nothing is
				// bound.
				if (value != null) {
					query.setParameter("tag"+i, value);
				}
			}
		}
		
		if (!count) {
			setPagination(query, start, limit);
		}
		// One binding covers :tenantId in the outer query and in every correlated subquery.
		query.setParameter("tenantId", tenantId);
		return query;
	}

	/**
	 * Null leaves the query's default; negative values are clamped, so start -5 becomes offset 0
	 * and limit -1 becomes max 0 rows.
	 */
	private void setPagination(Query query, Integer start, Integer limit) {
		if (start != null) {
			query.setFirstResult(Math.max(start, 0));
		}
		
		if (limit != null) {
			query.setMaxResults(Math.max(limit, 0));
		}
	}
	
	/**
	 * Exact, case-sensitive membership test on Template, unlike the upper-cased comparison in
	 * getFormTemplatesByTag.
	 */
	public List<EObject> getTemplatesByTag(String tag, String tenantId, Integer start, Integer limit) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery("from Template where tenantId = :tenantId and :tag in elements(tags)");
		query.setParameter("tag", tag);
		query.setParameter("tenantId", tenantId);
		
		setPagination(query, start, limit);

		return query.getResultList();
	}
	
	/**
	 * No tenant filter: pages through the form templates of all tenants.
	 */
	public List<EObject> getAllFormTemplates(Integer start, Integer limit) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery("from FormTemplate t");

		setPagination(query, start, limit);
		return query.getResultList();
	}
	
	public List<EObject> getAllControlTemplates(Integer start, Integer limit) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery("from ControlTemplate t");

		setPagination(query, start, limit);
		return query.getResultList();
	}
	
	/**
	 * The same as the method above, but limited to one tenant.
	 */
	public List<EObject> getAllFormTemplates(String tenantId, Integer start, Integer limit) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery("from FormTemplate t where tenantId = :tenantId");
		query.setParameter("tenantId", tenantId);
		setPagination(query, start, limit);
		
		return query.getResultList();
	}

	public List<EObject> getAllControlTemplates(String tenantId, Integer start, Integer limit) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery("from ControlTemplate t where tenantId = :tenantId");
		query.setParameter("tenantId", tenantId);
		setPagination(query, start, limit);
		
		return query.getResultList();
	}

	/**
	 * Each row is an Object[] of {count, tag}, ordered by tag. The inner join leaves out templates
	 * that have no tags.
	 */
	public List<Object> getFormTemplateTagCount(String tenantId) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery("select count(*), tag from FormTemplate t join t.tags tag where t.tenantId = :tenantId group by tag order by tag");
		query.setParameter("tenantId", tenantId);
		
		return query.getResultList(); 
    }

	public List<Object> getFormTemplateTagCountByCreators(String creator1, String creator2, String tenantId) {
		EntityManager em = getEntityManager();
		Query query = null;
		
		// A null or empty creator2 falls back to the single-creator query. The left join keeps
		// untagged templates, which are counted under a null tag.
		if (creator2 != null && creator2.length() > 0) {
			query = em.createQuery("select count(*), tag from FormTemplate t left join t.tags tag where (t.creator = :creator1 or t.creator = :creator2) and t.tenantId = :tenantId group by tag order by tag");
			query.setParameter("creator1", creator1);
			query.setParameter("creator2", creator2);
			query.setParameter("tenantId", tenantId);
		
		} else {
			query = em.createQuery("select count(*), tag from FormTemplate t left join t.tags tag where t.creator = :creator and t.tenantId = :tenantId group by tag order by tag");
			query.setParameter("creator", creator1);
			query.setParameter("tenantId", tenantId);
		}

		return query.getResultList(); 
    }

	public List<Object> getControlTemplateTagCount(String tenantId) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery("select count(*), tag from ControlTemplate t join t.tags tag where t.tenantId = :tenantId group by tag order by tag");
		query.setParameter("tenantId", tenantId);
	
		return query.getResultList(); 
    }
	
	/**
	 * Grouping by tag removes duplicate tags; the left join can add a null entry for untagged
	 * templates.
	 */
	public List<Object> getAllFormTags(String tenantId) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery("select tag from FormTemplate t left join t.tags tag where t.tenantId = :tenantId group by tag order by tag");
		query.setParameter("tenantId", tenantId);
		
		return query.getResultList(); 
	}
	
	public List<Object> getAllFormTagsByCreator(String creator, String tenantId) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery("select tag from FormTemplate t left join t.tags tag where t.creator = :creator and t.tenantId = :tenantId group by tag order by tag");
		query.setParameter("creator", creator);
		query.setParameter("tenantId", tenantId);
		
		return query.getResultList();
	}
	
	
	/**
	 * Lists the features of one creator's form templates in the same way, grouped and sorted.
	 */
	public List<Object> getAllFormFeaturesByCreator(String creator, String tenantId) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery("select feature from FormTemplate t left join t.features feature where t.creator = :creator and t.tenantId = :tenantId group by feature order by feature");
		query.setParameter("creator", creator);
		query.setParameter("tenantId", tenantId);
		
		return query.getResultList();
	}

	public List<Object> getAllFormCategories(String tenantId) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery("select category from FormTemplate t left join t.categories category where t.tenantId = :tenantId group by category order by category");
		query.setParameter("tenantId", tenantId);
		
		return query.getResultList(); 
	}
	
	
	public List<Object> getAllFormCategoriesByCreator(String creator, String tenantId) {
		EntityManager em = getEntityManager();
		// Uses an inner join, unlike getAllFormCategories, so no null category appears.
		Query query = em.createQuery("select category from FormTemplate t join t.categories category where t.creator = :creator and t.tenantId = :tenantId group by category order by category");
		query.setParameter("creator", creator);
		query.setParameter("tenantId", tenantId);
		
		return query.getResultList();
	}

	public List<Object> getAllControlCategories(String tenantId) {
		EntityManager em = getEntityManager();
		// Category names across a tenant's control templates, with duplicates removed and sorted
		// by category.
		Query query = em.createQuery("select category from ControlTemplate t join t.categories category where t.tenantId = :tenantId group by category order by category");
		query.setParameter("tenantId", tenantId);
		
		return query.getResultList();
	}

	public List<Object> getAllControlCategoriesByCreator(String creator, String tenantId) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery("select category from ControlTemplate t join t.categories category where t.creator = :creator and t.tenantId = :tenantId group by category order by category");
		query.setParameter("creator", creator);
		query.setParameter("tenantId", tenantId);
		
		return query.getResultList();
	}
}

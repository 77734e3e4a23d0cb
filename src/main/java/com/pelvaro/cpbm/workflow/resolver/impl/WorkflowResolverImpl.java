package com.pelvaro.cpbm.workflow.resolver.impl;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.service.NoMatchFoundException;
import com.pelvaro.cpbm.workflow.model.Match;
import com.pelvaro.cpbm.workflow.persistence.MatchDAO;
import com.pelvaro.cpbm.workflow.resolver.WorkflowResolver;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("workflowResolver")
public class WorkflowResolverImpl implements WorkflowResolver {

	private static Logger logger = Logger.getLogger(WorkflowResolverImpl.class);
	private static final char expressionPrefix = '{';
	private static final char expressionSuffix = '}';

	@Autowired
	private MatchDAO matchDAO;

	@Autowired
	private ExpressionParser expressionParser;

	@Autowired
	private EvaluationContext evaluationContext;

	/**
	 * This method takes a business transaction as input and returns name of
	 * the qualified workflow.
	 * 
	 * @param businessTransaction
	 * @return name of the qualified workflow
	 * @throws NoMatchFoundException
	 */
	@Transactional
	public String resolve(BusinessTransaction businessTransaction) throws NoMatchFoundException {
		
		logger.info("Incoming request to resolve WFD for the type : " + businessTransaction.getClass());
		List<Match> qualifiedMatches = null;
		Match match = null;
		
		// The transaction type's toString must equal the type attribute in the XML exactly, since
		// the comparison is case-sensitive.
		qualifiedMatches = matchDAO.findAllByType(businessTransaction.getType().toString());
		
		if ((qualifiedMatches != null && !qualifiedMatches.isEmpty())) {
			// Order matters: the first match in file order whose rule evaluates true wins.
			match = resolveQualifiedMatch(qualifiedMatches, businessTransaction);
		}
		if (match == null) {
			throw new NoMatchFoundException("No Match exists for the type : " + businessTransaction.getClass());
		}
		return match.getWorkflow();
	}
	
	/**
	 * This method returns the qualifiedMatch in the matches.
	 * 
	 * @param matches
	 * @param businessTransaction
	 * @return Qualified match if present in the matches. Else null is returned
	 */
	private synchronized Match resolveQualifiedMatch(
			List<Match> matches, BusinessTransaction businessTransaction) {
		Match resolvedMatch = null;
		
		// Rules refer to the transaction as #transaction in this context.
		// All calls share the context, so one resolution at a time sets and reads it.
		evaluationContext.setVariable("transaction", businessTransaction);
		
		for (Match match : matches) {
			boolean result = false;
			// A match with a missing or empty rule never qualifies.
			if (match.getRule() != null && match.getRule().length() > 0) {
				String rule = sanitizeRule(match.getRule());
				if (rule != null) {
					// Parse or evaluation errors propagate out of resolve; the match is not
					// skipped.
					result = expressionParser.parseExpression(rule).getValue(
							evaluationContext, Boolean.class);
				}
			}
			if (result) {
				resolvedMatch = match;
				break;
			}
		}
		return resolvedMatch;
	}

	/**
	 * This method sanitizes the input rule for sanity. If the sanity checks are
	 * passed, then extracts the rule from the input rule. Sanity checks: 1.
	 * Check whether expression starts with the expressionPrefix char. 2. Check
	 * whether expression ends with the expressionSuffix char.
	 * 
	 * @param rule
	 * @return the rule without prefix and suffix, or null if the checks fail
	 */
	private String sanitizeRule(String rule) {
		String sanitizedRule = null;
		// The caller guarantees a non-empty rule, so charAt(0) is in range. For example,
		// "{#transaction.amount > 100}" becomes "#transaction.amount > 100". A rule without both
		// braces yields null and is skipped.
		boolean sanitizationPassed = ((rule.charAt(0) == expressionPrefix) && (rule
				.charAt(rule.length() - 1) == expressionSuffix));
		if (sanitizationPassed) {
			sanitizedRule = rule.substring(1, rule.length() - 1);
		}
		return sanitizedRule;
	}

}

package com.syvilin.structure.query.builder.criteria;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A deserializer needed because we cannot determine whether we need to create an And, Or, Not or Basic criteria unless we deserialize
 * it to a JSON Tree Model first and then map it to the correct criteria class depending on its structure (has AND, has OR, has NOT).
 */
public class CriteriaDeserializer extends StdDeserializer<List<Criteria.Builder>> {

    public CriteriaDeserializer() {
        this(null);
    }

    public CriteriaDeserializer(Class<Criteria.Builder> vc) {
        super(vc);
    }

    /**
     * Deserializes the given list of criteria from JSON.
     *
     * @param jsonParser the JSON parser instance to use
     * @param context    the actual context instance for deserialization
     * @return the deserialized list of criteria
     * @throws IOException if parsing fails
     */
    @Override
    public List<Criteria.Builder> deserialize(JsonParser jsonParser, DeserializationContext context) throws IOException {
        // Criteria must be a JSON array. Any other shape fails this cast.
        ArrayNode node = jsonParser.getCodec().readTree(jsonParser);
        List<Criteria.Builder> builders = new ArrayList<>();

        // Keeps array order, so AND and OR children and top-level criteria keep their input order.
        for (JsonNode childNode : node) {
            builders.add(deserializeCriteria(childNode, context));
        }

        return builders;
    }

    /**
     * Deserializes a single criteria from JSON. This methods first determines the type of criteria to be deserialized and then
     * deserializes the criteria from the node tree model, depending on the type of the criteria, according to the given context.
     *
     * @param node    the node to deserialize from
     * @param context the actual context instance for deserialization
     * @return the deserialized criteria
     * @throws IOException if parsing fails
     */
    public Criteria.Builder deserializeCriteria(JsonNode node, DeserializationContext context) throws IOException {
        // Checks run AND, then OR, then NOT, then basic. A node holding several of these keys uses
        // the first match, and its other keys are ignored. Recursion follows the nesting depth.
        if (node.has(AndCriteria.PROPERTY_KEY)) {
            AndCriteria.Builder builder = AndCriteria.builder();
            for (JsonNode childNode : node.get(AndCriteria.PROPERTY_KEY)) {
                builder.criteria(deserializeCriteria(childNode, context));
            }

            return builder;
        }

        if (node.has(OrCriteria.PROPERTY_KEY)) {
            OrCriteria.Builder builder = OrCriteria.builder();
            for (JsonNode childNode : node.get(OrCriteria.PROPERTY_KEY)) {
                builder.criteria(deserializeCriteria(childNode, context));
            }

            return builder;
        }

        if (node.has(NotCriteria.PROPERTY_KEY)) {
            // NOT takes one criteria object, not an array.
            return NotCriteria.builder().criteria(deserializeCriteria(node.get(NotCriteria.PROPERTY_KEY), context));
        }

        // Fallback for any other node. It is read through the context so the same mapper settings
        // apply, and its extra keys go into the unmapped map.
        return context.readTreeAsValue(node, BasicCriteria.Builder.class);
    }
}

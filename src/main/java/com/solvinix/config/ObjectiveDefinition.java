/*
 * Converts one objective between its record form and a Gson JsonObject. toJson writes all four
 * fields under the same keys that fromJson reads.
 */
package com.solvinix.config;

import com.google.gson.JsonObject;

/**
 * A grade objective, validated by staff (or peers) rather than counted: one entry of
 * {@code objectives.json}. {@code gradeId} names the grade the objective belongs to.
 */
public record ObjectiveDefinition(String id, String displayName, String description, String gradeId) {

    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", id);
        obj.addProperty("displayName", displayName);
        obj.addProperty("description", description);
        obj.addProperty("gradeId", gradeId);
        return obj;
    }

    /**
     * id and gradeId have no default, so an entry missing either fails here (GradeLoader then
     * falls back to the default objectives). A missing title falls back to the id, a missing
     * description to "".
     */
    public static ObjectiveDefinition fromJson(JsonObject obj) {
        // A missing key makes get return null and this call throw, and a non-string value throws
        // from getAsString.
        String id = obj.get("id").getAsString();
        String gradeId = obj.get("gradeId").getAsString();
        // Example: {"id":"a","gradeId":"g"} loads with displayName "a" and description "".
        String displayName = obj.has("displayName") ? obj.get("displayName").getAsString() : id;
        String description = obj.has("description") ? obj.get("description").getAsString() : "";
        return new ObjectiveDefinition(id, displayName, description, gradeId);
    }
}

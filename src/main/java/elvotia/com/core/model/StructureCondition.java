/*
 * Holds one condition text of a structure together with the ids and field objects it refers to.
 * Field ids and fields are filled separately, either through the add methods or by replacing the
 * field list.
 */
package elvotia.com.core.model;

import elvotia.com.core.dao.DAO;

import java.util.ArrayList;
import java.util.List;

public class StructureCondition extends AbstractModel {
    public static final String ID = "id";
    public static final String CONDITION = "condition";


    /**
     * Stored as a primitive long: getStructureId boxes it and setStructureId unboxes, so passing
     * null throws NullPointerException.
     */
    private long structureId;

    private String condition;

    private Condition parsedCondition;

    private List<Long> paramsIds = new ArrayList<>();

    /**
     * Final, so it grows only through addStructureFieldId; getFieldsIds hands out this same list.
     */
    private final List<Long> fieldsIds = new ArrayList<>();

    private List<StructureField> fields = new ArrayList<>();

    public void addStructureField(StructureField structureField) {
        fields.add(structureField);
    }

    public void addStructureFieldId(Long strutureFieldId) {
        fieldsIds.add(strutureFieldId);
    }

    @Override
    public void beforeCreate(DAO dao) {

    }

    @Override
    public void beforeUpdate(DAO dao) {

    }

    public Long getStructureId() {
        return structureId;
    }

    public void setStructureId(Long structureId) {
        this.structureId = structureId;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Condition getParsedCondition() {
        return parsedCondition;
    }

    public List<StructureField> getFields() {
        return fields;
    }

    public List<Long> getFieldsIds() {
        return fieldsIds;
    }

    public List<Long> getParamsIds() {
        return paramsIds;
    }

    public void setFields(List<StructureField> fields) {
        this.fields = fields;
    }
}

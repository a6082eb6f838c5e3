/*
 * A node in a tree of entity fields that pairs a full path number with its EntityItem. A field
 * counts as extended when the item's isv is non-empty and not one of the listed standard values.
 * Children are linked both ways through addChild, which the constructor calls on the parent.
 */
package kd.bos.open.v3.core.model.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.openapi.common.util.StringUtil;

public class Field{
	private String fullNumber; // 字段的全路径编号
	private EntityItem<?> entityItem;
	private Field parent;
	private List<Field> childList = new ArrayList<>();

	public Field(Field parent, String fullNumber, EntityItem<?> entityItem) {
		// addChild also sets this node's parent reference, so parent and child stay consistent
		// without a separate assignment.
		if (parent != null) parent.addChild(this);
		this.fullNumber = fullNumber;
		this.entityItem = entityItem;
	}

	/**
	 * An empty isv counts as standard, so such a field is never extended.
	 */
	public boolean isExtended(){
		return !isStandardField(getIsv());
	}

	/**
	 * Only direct children are checked, not deeper descendants.
	 */
	public boolean hasExtendedSubField(){
		for (Field child:childList){
			if (child.isExtended()) return true;
		}
		return false;
	}

	private boolean isStandardField(String isv){
		return StringUtil.isEmpty(isv)
				|| "kingdee".equals(isv)
				|| "kdxk".equals(isv)
				|| "ysq".equals(isv);
	}

	public String getIsv() {
		return entityItem.getIsv();
	}

	public String getFullNumber() {
		return fullNumber;
	}

	public String getId() {
		return entityItem.getId();
	}

	public EntityItem getEntityItem() {
		return entityItem;
	}

	public Field getParent() {
		return parent;
	}

	/**
	 * The view is read-only; add children only through addChild so their parent links get set.
	 */
	public List<Field> getChildList() {
		return Collections.unmodifiableList(childList);
	}

	public void setParent(Field parent) {
		this.parent = parent;
	}

	public void addChild(Field child){
		childList.add(child);
		child.setParent(this);
	}
}

/*
 * Carries one table column's permission settings: a field name and description, then four groups
 * (read, write, required and hidden). Each group holds a boolean flag, user, post and role id and
 * name strings, and an html string. Every member is a private field with a getter and setter that
 * assigns or returns it unchecked. The object has no behaviour of its own and keeps no link
 * between the groups, or between a flag and its strings.
 */
package com.jaldevo.form.tool.model;

public class FormTableClumnPo {

    /**
     * '字段名',
     */
    private String fieldName;
    /**
     * 字段描述
     */
    private String description;

    /**
     * Read group. The flag defaults to false and each string to null until set, and nothing here
     * ties the flag to whether the id or name strings are filled.
     */
    private boolean read;
    /**
     * Ids and names live in separate strings, so keeping readUserId and readUserName consistent
     * with each other is left to the caller; the same holds for the post and role pairs.
     */
    private String readUserId;
    private String readUserName;
    private String readPostId;
    private String readPostName;
    private String readRoleId;
    private String readRoleName;
    /**
     * The html string is stored as given, with no escaping or parsing in this class.
     */
    private String readHtml;

    /**
     * Write group, laid out field for field like the read group, with the same defaults of false
     * for the flag and null for each string.
     */
    private boolean write;
    private String writeUserId;
    private String writeUserName;
    private String writePostId;
    private String writePostName;
    private String writeRoleId;
    private String writeRoleName;
    private String writeHtml;

    /**
     * Required group, with the same layout and defaults as the read and write groups.
     */
    private boolean required;
    private String requiredUserId;
    private String requiredUserName;
    private String requiredPostId;
    private String requiredPostName;
    private String requiredRoleId;
    private String requiredRoleName;
    private String requiredHtml;

    /**
     * Hidden group, the last of the four, again with the same layout. The groups are set
     * independently, so any mix of the four flags can be true at once.
     */
    private boolean hidden;
    private String hiddenUserId;
    private String hiddenUserName;
    private String hiddenPostId;
    private String hiddenPostName;
    private String hiddenRoleId;
    private String hiddenRoleName;
    private String hiddenHtml;

    /**
     * The field name is not checked for null, blank or uniqueness, so two instances may carry the
     * same name.
     */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Boolean flags use the is prefix while the strings use get, so bean-style tools see
     * properties named read, write, required and hidden.
     */
    public boolean isRead() {
        return read;
    }

    /**
     * Setting a flag alone leaves that group's user, post and role strings unchanged.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    public String getReadUserId() {
        return readUserId;
    }

    public void setReadUserId(String readUserId) {
        this.readUserId = readUserId;
    }

    public String getReadUserName() {
        return readUserName;
    }

    public void setReadUserName(String readUserName) {
        this.readUserName = readUserName;
    }

    public String getReadPostId() {
        return readPostId;
    }

    public void setReadPostId(String readPostId) {
        this.readPostId = readPostId;
    }

    public String getReadPostName() {
        return readPostName;
    }

    public void setReadPostName(String readPostName) {
        this.readPostName = readPostName;
    }

    public String getReadRoleId() {
        return readRoleId;
    }

    public void setReadRoleId(String readRoleId) {
        this.readRoleId = readRoleId;
    }

    public String getReadRoleName() {
        return readRoleName;
    }

    public void setReadRoleName(String readRoleName) {
        this.readRoleName = readRoleName;
    }

    public String getReadHtml() {
        return readHtml;
    }

    public void setReadHtml(String readHtml) {
        this.readHtml = readHtml;
    }

    public boolean isWrite() {
        return write;
    }

    public void setWrite(boolean write) {
        this.write = write;
    }

    public String getWriteUserId() {
        return writeUserId;
    }

    public void setWriteUserId(String writeUserId) {
        this.writeUserId = writeUserId;
    }

    public String getWriteUserName() {
        return writeUserName;
    }

    public void setWriteUserName(String writeUserName) {
        this.writeUserName = writeUserName;
    }

    public String getWritePostId() {
        return writePostId;
    }

    public void setWritePostId(String writePostId) {
        this.writePostId = writePostId;
    }

    public String getWritePostName() {
        return writePostName;
    }

    public void setWritePostName(String writePostName) {
        this.writePostName = writePostName;
    }

    public String getWriteRoleId() {
        return writeRoleId;
    }

    public void setWriteRoleId(String writeRoleId) {
        this.writeRoleId = writeRoleId;
    }

    public String getWriteRoleName() {
        return writeRoleName;
    }

    public void setWriteRoleName(String writeRoleName) {
        this.writeRoleName = writeRoleName;
    }

    public String getWriteHtml() {
        return writeHtml;
    }

    public void setWriteHtml(String writeHtml) {
        this.writeHtml = writeHtml;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getRequiredUserId() {
        return requiredUserId;
    }

    public void setRequiredUserId(String requiredUserId) {
        this.requiredUserId = requiredUserId;
    }

    public String getRequiredUserName() {
        return requiredUserName;
    }

    public void setRequiredUserName(String requiredUserName) {
        this.requiredUserName = requiredUserName;
    }

    public String getRequiredPostId() {
        return requiredPostId;
    }

    public void setRequiredPostId(String requiredPostId) {
        this.requiredPostId = requiredPostId;
    }

    public String getRequiredPostName() {
        return requiredPostName;
    }

    public void setRequiredPostName(String requiredPostName) {
        this.requiredPostName = requiredPostName;
    }

    public String getRequiredRoleId() {
        return requiredRoleId;
    }

    public void setRequiredRoleId(String requiredRoleId) {
        this.requiredRoleId = requiredRoleId;
    }

    public String getRequiredRoleName() {
        return requiredRoleName;
    }

    public void setRequiredRoleName(String requiredRoleName) {
        this.requiredRoleName = requiredRoleName;
    }

    public String getRequiredHtml() {
        return requiredHtml;
    }

    public void setRequiredHtml(String requiredHtml) {
        this.requiredHtml = requiredHtml;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getHiddenUserId() {
        return hiddenUserId;
    }

    public void setHiddenUserId(String hiddenUserId) {
        this.hiddenUserId = hiddenUserId;
    }

    public String getHiddenUserName() {
        return hiddenUserName;
    }

    public void setHiddenUserName(String hiddenUserName) {
        this.hiddenUserName = hiddenUserName;
    }

    public String getHiddenPostId() {
        return hiddenPostId;
    }

    public void setHiddenPostId(String hiddenPostId) {
        this.hiddenPostId = hiddenPostId;
    }

    public String getHiddenPostName() {
        return hiddenPostName;
    }

    public void setHiddenPostName(String hiddenPostName) {
        this.hiddenPostName = hiddenPostName;
    }

    public String getHiddenRoleId() {
        return hiddenRoleId;
    }

    public void setHiddenRoleId(String hiddenRoleId) {
        this.hiddenRoleId = hiddenRoleId;
    }

    public String getHiddenRoleName() {
        return hiddenRoleName;
    }

    public void setHiddenRoleName(String hiddenRoleName) {
        this.hiddenRoleName = hiddenRoleName;
    }

    public String getHiddenHtml() {
        return hiddenHtml;
    }

    public void setHiddenHtml(String hiddenHtml) {
        this.hiddenHtml = hiddenHtml;
    }
}

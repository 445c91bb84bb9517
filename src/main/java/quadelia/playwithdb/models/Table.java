package quadelia.playwithdb.models;

/** A table as listed on the launcher (tables/{key}/name): the TableModel the tag dialog takes. */
public class Table extends TableModel {
}

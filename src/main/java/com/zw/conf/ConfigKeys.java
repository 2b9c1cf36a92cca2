/*
 * Holds the string keys used to read a gather.json data-flow definition at three nesting levels:
 * the top-level flow, each entry of its jobs array, and each entry of a job's tasks list. Several
 * constants share one literal, such as name, open and params, because each level reads that key
 * from its own object.
 */
package com.zw.conf;

/**
 * Description:数据流配置文件(gather.json)的键
 */
public class ConfigKeys {

    /*流程图*/
    public static final String GATHER_JSON_NAME = "name";
    public static final String GATHER_JSON_VERSION = "version";
    /**
     * The literal is spelled paraller, so the JSON must use exactly that spelling for the value to
     * be found.
     */
    public static final String GATHER_JSON_PARALLER = "paraller";
    public static final String GATHER_JSON_PARAMS = "params";
    public static final String GATHER_JSON_JOBS = "jobs";

    /*job*/
    public static final String GATHER_JOB_NAME = "name";
    public static final String GATHER_JOB_OPEN = "open";
    public static final String GATHER_JOB_PARAMS = "params";
    /*job中的task列表*/
    public static final String GATHER_JOB_TASKS = "tasks";

    /*task*/
    public static final String GATHER_TASK_NAME = "name";
    public static final String GATHER_TASK_OPEN = "open";
    public static final String GATHER_TASK_PARAMS = "params";
    /**
     * Besides name, open and params, a task object carries these three entries: source, transform
     * and sink.
     */
    public static final String GATHER_TASK_SOURCE = "source";
    public static final String GATHER_TASK_TRANSFORM = "transform";
    public static final String GATHER_TASK_SINK = "sink";
}

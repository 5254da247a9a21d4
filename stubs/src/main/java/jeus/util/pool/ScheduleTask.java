// Stand-in for the host application server's timer task of the pool package; the same as
// jeus.util.ScheduleTask.
package jeus.util.pool;

public abstract class ScheduleTask extends jeus.util.ScheduleTask {
}

/*
 * Reads the scheduled tasks from the .xml files of the tasks folder under the configuration
 * directory. Each file holds one task, which JAXB unmarshals into a GeneralTaskImpl. A file JAXB
 * cannot bind is logged and left out, so the other files still load.
 */
package com.pb.spectrum.platform.server.common.scheduling.task.impl;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.impl.GeneralTaskImpl;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner.TaskProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The tasks authored as XML files in {@code app/conf/tasks}; an unreadable file is logged and skipped. */
public class TaskProviderImpl implements TaskProvider {
    public static final File TASKS_DIR = new File(CommonSystemUtils.CONF_DIR, "tasks");
    private static final Logger logger = LoggerFactory.getLogger(TaskProviderImpl.class);

    @Override
    public List<GeneralTask> getTasks() {
        List<GeneralTask> tasks = new ArrayList<>();
        // listFiles returns null when the folder is missing or cannot be listed, and the method
        // then returns an empty list.
        File[] files = TASKS_DIR.listFiles((dir, name) -> name.endsWith(".xml"));
        if (files != null) {
            // Sorting by path makes the tasks come back in file-name order, and
            // SchedulerManagerImpl.start schedules them in that order.
            Arrays.sort(files);
            for (File file : files) {
                try {
                    // JAXB.unmarshal reports binding and read failures as DataBindingException,
                    // the only failure caught per file.
                    tasks.add(JAXB.unmarshal(file, GeneralTaskImpl.class));
                } catch (DataBindingException e) {
                    logger.error("Cannot read task {}", file, e);
                }
            }
        }
        return tasks;
    }
}

/*
 * Drives the client, project and task lists and their editors under Robolectric, starting from the
 * main activity's menu, and checks both the visible rows and the stored records. Each list ends in
 * a "<New …>" row that opens an empty editor. The context menu edits or deletes a row, and menu
 * items change the sort order or show hidden rows. The tests build on what earlier steps saved in
 * the static Main.db, so a changed expectation early in a test shifts the later assertions. Rows
 * are found by name wherever the sort order could move them.
 */
package com.zalsara.hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ClientsTest extends AppTest {

    /**
     * Opens the client list through the main activity's menu and returns the activity that the
     * menu item started.
     */
    private ActClients clients(Activity main) {
        menu(main, R.string.clients);
        return next(ActClients.class);
    }

    /**
     * Matches the name followed by a space, because every row's text ends in a space (for example
     * "Beta "). A name therefore never matches a longer name that begins with it. When no row
     * matches, the failure message lists all the rows.
     */
    private static int position(ListView list, String name) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).startsWith(name + " ")) return i;
        throw new AssertionError(name + " not in " + rows);
    }

    /** Saves a new client through the list's last row; the list closes with it. */
    private void addClient(Activity main, String name, String rate) {
        ActClients list = clients(main);
        // The "<New client>" row is always last, so count minus one reaches it however many
        // clients exist.
        clickRow(list(list), list(list).getAdapter().getCount() - 1);
        ActClient edit = next(ActClient.class);
        type(edit, R.id.textClient, name);
        type(edit, R.id.textRate, rate);
        click(edit, R.id.buttonOk);
        // After a save the client list is expected to close itself, so every addClient call
        // reopens a fresh list from the main menu.
        back(list, edit);
        assertTrue(list.isFinishing());
    }


    @Test
    public void clientsAreAddedEditedSortedHiddenAndDeleted() {
        Activity main = startApp();
        ActClients list = clients(main);
        // With no clients, row 0 is the "<New client>" row. Saving it with no name is refused with
        // a toast, and the editor stays open.
        clickRow(list(list), 0);
        ActClient empty = next(ActClient.class);
        click(empty, R.id.buttonOk);
        assertEquals(empty.getString(R.string.msgClient), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());

        addClient(main, "Acme", "40.00");
        addClient(main, "Beta", "");
        list = clients(main);
        // The default order is by name. sortCreated puts the client added last first.
        assertEquals("[Acme , Beta , <New client> ]", rows(list(list)).toString());
        menu(list, R.string.sortCreated);
        assertEquals("[Beta , Acme , <New client> ]", rows(list(list)).toString());
        // An entry booked on the first client makes it the most recently used one, so sortUsed
        // lifts it back to the top.
        entry("Acme", "", "", 20240301, 9000000, 10000000, 0, "");
        menu(list, R.string.sortUsed);
        assertEquals("[Acme , Beta , <New client> ]", rows(list(list)).toString());
        menu(list, R.string.sortName);
        // The chosen order is kept in preferences, and name order is stored as 0. The -1 default
        // would only show up if the key were never written.
        assertEquals(0, app().getSharedPreferences("com.zalsara.hours", 0).getInt("clientOrder", -1));

        // The row is looked up by name because the sort menus have just reordered the list.
        contextMenu(list, list(list), position(list(list), "Acme"), R.string.menu_editClient);
        ActClient edit = next(ActClient.class);
        assertEquals("40.00", text(edit, R.id.textRate));
        type(edit, R.id.textRate, "45.50");
        click(edit, R.id.buttonOk);
        back(list, edit);
        // A rate typed as 45.50 is stored in hundredths, as 4550.
        assertEquals(4550, Main.db.getClient("Acme").rate);

        contextMenu(list, list(list), position(list(list), "Beta"), R.string.menu_editClient);
        edit = next(ActClient.class);
        // Ticking obsolete hides the client from the default list, and allClients1 brings hidden
        // clients back.
        click(edit, R.id.checkObsolete);
        click(edit, R.id.buttonOk);
        back(list, edit);
        assertEquals("[Acme , <New client> ]", rows(list(list)).toString());
        menu(list, R.string.allClients1);
        assertEquals("[Acme , Beta , <New client> ]", rows(list(list)).toString());

        // Deleting row 0 also removes the one entry booked on that client, so no entries remain.
        contextMenu(list, list(list), 0, R.string.menu_deleteClient);
        confirm();
        assertEquals("[Beta , <New client> ]", rows(list(list)).toString());
        assertEquals(0, Main.db.getCountItems());
    }

    /** Acme's tasks of project Web, reached through the client and project lists. */
    private ActTasks tasks(Activity main) {
        ActClients list = clients(main);
        clickRow(list(list), position(list(list), "Acme"));
        ActProjects projects = next(ActProjects.class);
        clickRow(list(projects), position(list(projects), "Web"));
        return next(ActTasks.class);
    }

    @Test
    public void tasksAreAddedEditedHiddenAndDeleted() {
        // Creates a client, project and task before the activity starts, so the lists are filled
        // when they are first shown.
        AppTest.addClient("Acme", "Web", "Design", 0);
        Activity main = startApp();
        ActTasks tasks = tasks(main);
        assertEquals("[Design , <New task> ]", rows(list(tasks)).toString());
        // Row 1 is "<New task>". Its editor is prefilled with the client the lists were opened
        // from, and a save with no task name is refused.
        clickRow(list(tasks), 1);
        ActTask task = next(ActTask.class);
        assertEquals("Acme", text(task, R.id.textClient));
        click(task, R.id.buttonOk);
        assertEquals(task.getString(R.string.msgTask), ShadowToast.getTextOfLatestToast());
        type(task, R.id.textTask, "Build");
        type(task, R.id.textRate, "30.00");
        click(task, R.id.buttonOk);
        back(tasks, task);
        assertTrue(tasks.isFinishing());
        // 30.00 is stored as 3000, in hundredths.
        assertEquals(3000, Main.db.getTask("Acme", "Web", "Build").rate);

        tasks = tasks(main);
        // An entry on the new task lets the rename below be checked against stored entries.
        entry("Acme", "Web", "Build", 20240301, 9000000, 10000000, 0, "");
        // Row 0 is the new task, which sorts before Design. It is renamed and marked obsolete in a
        // single save.
        contextMenu(tasks, list(tasks), 0, R.string.menu_editTask);
        task = next(ActTask.class);
        type(task, R.id.textTask, "Coding");
        click(task, R.id.checkObsolete);
        click(task, R.id.buttonOk);
        back(tasks, task);
        assertEquals("[Design , <New task> ]", rows(list(tasks)).toString());
        // The rename is carried into the entry already booked on the task.
        assertEquals("Coding", Main.db.getTime().task);
        menu(tasks, R.string.allTasks1);
        assertEquals("[Coding , Design , <New task> ]", rows(list(tasks)).toString());

        // Deleting the hidden task also removes the entry booked on it.
        contextMenu(tasks, list(tasks), 0, R.string.menu_deleteTask);
        confirm();
        assertEquals("[Design , <New task> ]", rows(list(tasks)).toString());
        assertEquals(0, Main.db.getCountItems());
    }

    @Test
    public void projectsAreListedAddedRenamedHiddenAndDeleted() {
        AppTest.addClient("Acme", "Web", "Design", 0);
        // A project saved with no client is listed in this client's project list too, sorted by
        // name among the client's own projects.
        DatProject shared = new DatProject();
        shared.project = "Internal";
        Main.db.insertProject(shared);
        Activity main = startApp();
        ActClients list = clients(main);
        clickRow(list(list), 0);
        ActProjects projects = next(ActProjects.class);
        assertEquals("[Internal , Web , <New project> ]", rows(list(projects)).toString());

        // Row 2 is "<New project>". Its editor is prefilled with the client and refuses a save
        // with no project name.
        clickRow(list(projects), 2);
        ActProject project = next(ActProject.class);
        assertEquals("Acme", text(project, R.id.textClient));
        click(project, R.id.buttonOk);
        assertEquals(project.getString(R.string.msgProject), ShadowToast.getTextOfLatestToast());
        type(project, R.id.textProject, "App");
        type(project, R.id.textRate, "50.00");
        click(project, R.id.buttonOk);
        back(projects, project);
        assertTrue(projects.isFinishing());
        // The project list closes after the save, and backing out returns to the client list,
        // where row 0 is the only client.
        back(list, projects);
        assertEquals(5000, Main.db.getProject("Acme", "App").rate);

        clickRow(list(list), 0);
        projects = next(ActProjects.class);
        assertEquals("[App , Internal , Web , <New project> ]", rows(list(projects)).toString());
        // A task and an entry under the new project let the rename below be checked against both
        // tasks and entries.
        DatTask task = new DatTask();
        task.client = "Acme";
        task.project = "App";
        task.task = "Build";
        Main.db.insertTask(task);
        entry("Acme", "App", "Build", 20240301, 9000000, 10000000, 0, "");

        contextMenu(projects, list(projects), 0, R.string.menu_editProject);
        project = next(ActProject.class);
        type(project, R.id.textProject, "Mobile");
        click(project, R.id.checkObsolete);
        click(project, R.id.buttonOk);
        back(projects, project);
        assertEquals("[Internal , Web , <New project> ]", rows(list(projects)).toString());
        assertEquals("Mobile", Main.db.getTime().project);
        // The rename reaches the project's tasks as well as its entries.
        assertTrue(Main.db.getTask("Acme", "Mobile", "Build") != null);
        menu(projects, R.string.allProjects1);
        // Looked up only after allProjects1 shows hidden rows, because the renamed project is
        // obsolete and hidden.
        int mobile = position(list(projects), "Mobile");

        clickRow(list(projects), mobile);
        ActTasks tasks = next(ActTasks.class);
        assertEquals("[Build , <New task> ]", rows(list(tasks)).toString());

        // Deleting the project removes its task and the entry booked on it.
        contextMenu(projects, list(projects), mobile, R.string.menu_deleteProject);
        confirm();
        assertNull(Main.db.getTask("Acme", "Mobile", "Build"));
        assertEquals(0, Main.db.getCountItems());
    }

    @Test
    public void taskEditorPicksAProject() {
        AppTest.addClient("Acme", "Web", "Design", 0);
        Activity main = startApp();
        ActTasks tasks = tasks(main);
        contextMenu(tasks, list(tasks), 0, R.string.menu_editTask);
        ActTask task = next(ActTask.class);
        // Tapping the project field opens the project list as a picker, and picking a row fills
        // the field.
        click(task, R.id.textProject);
        pick(task, ActProjects.class, "Web");
        assertEquals("Web", text(task, R.id.textProject));
        click(task, R.id.textProject);
        ActProjects picker = next(ActProjects.class);
        // Closing the picker without a choice clears the field rather than keeping the earlier
        // pick.
        picker.finish();
        back(task, picker);
        assertEquals("", text(task, R.id.textProject));
    }
}

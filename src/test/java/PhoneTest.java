import org.junit.After;

// A test with the game started on a phone of its own
public abstract class PhoneTest {
    protected final Phone phone;

    protected PhoneTest() throws Exception {
        // Every test instance gets a phone of its own, closed again after each test.
        phone = new Phone();
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    protected Object save() throws Exception {
        return Phone.get(phone.host(), "saveData");
    }

    protected Object stats() throws Exception {
        return Phone.get(save(), "stats");
    }
}

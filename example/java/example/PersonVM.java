package example;

import org.zkoss.bind.Validator;
import org.zkoss.bind.annotation.DependsOn;

/**
 * A view model for saving values: a name with a greeting that depends on it, an age that its
 * validator keeps at or above the "min" arg, and a person edited in a form that needs a first name.
 */
public class PersonVM {
    private String name = "Ada";
    private int age = 36;
    private final Person person = new Person();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @DependsOn("name")
    public String getGreeting() {
        return "Hello " + name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public Person getPerson() {
        return person;
    }

    public Validator getAgeValidator() {
        return ctx -> {
            if ((Integer) ctx.getProperty().getValue() < ((Number) ctx.getValidatorArg("min")).intValue()) {
                ctx.setInvalid();
                ctx.addMessages(null, "age must be at least " + ctx.getValidatorArg("min"));
            }
        };
    }

    public Validator getPersonValidator() {
        return ctx -> {
            Object first = ctx.getProperties().get("first").getValue();
            if (first == null || first.toString().isBlank()) {
                ctx.setInvalid();
                ctx.addMessages(null, "a first name is needed");
            }
        };
    }

    public static class Person {
        private String first = "Ada", last = "Lovelace";

        public String getFirst() {
            return first;
        }

        public void setFirst(String first) {
            this.first = first;
        }

        public String getLast() {
            return last;
        }

        public void setLast(String last) {
            this.last = last;
        }
    }
}

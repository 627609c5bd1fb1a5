// Stand-in for the library type (a minified name) whose private no-argument method d() the
// function references in NoArgAdapter (kinds 1 and above) call; R8 kept it callable.
package f;

public interface t_2 {
    void d();
}

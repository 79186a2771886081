/*
 * Spring Data repository for node rows. findByNodeUUID is derived from its name and returns null
 * when no row matches.
 */
package autobot.app.clientnode.storage;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClientNodeRepository extends JpaRepository<ClientNodeEntity, Long>
{
    ClientNodeEntity findByNodeUUID(String nodeUUID);
}
